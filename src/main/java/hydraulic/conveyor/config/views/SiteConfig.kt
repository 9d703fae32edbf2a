/*
 * Wraps a site Config, reading its keys through property delegates and normalising the base URL to
 * end in a slash. Package file names and per-CPU appcast names are resolved against that base.
 */
package hydraulic.conveyor.config.views

import com.typesafe.config.Config

import dev.hydraulic.types.machines.CPUArchitecture

import hydraulic.config.ConfigUtilities
import hydraulic.config.optOr
import hydraulic.config.req
import hydraulic.config.reqAndConvert
import hydraulic.factory.config.InputDefinition
import hydraulic.utils.grabbag.UserInput

import java.net.URI

class SiteConfig(val obj: Config) {	
	// A trailing slash makes relative resolution land inside the directory.
	val baseURL by obj.reqAndConvert { it: String -> UserInput.url(if(it.endsWith('/')) it else "$it/") }
	val displayName by obj.req<String>()
	val languages by obj.req<List<String>>()
	val webServer by obj.req<WebServer>()
	val icons by obj.req<List<String>>()
	val exportKeys by obj.req<List<String>>()
	
	val inputs = InputDefinition.fromConfig("inputs", obj)
	
	val extraHeaderHTML by obj.optOr(true, "")
	
	/**
	 * Uses URI.resolve, so a relative name such as "app.zip" lands inside the base directory.
	 */
	fun packagesDirectoryURL(fileName: String) : URI =
			baseURL.resolve(fileName)
	
	/**
	 * Builds one appcast file per architecture, named from its identifier.
	 */
	fun appcastURL(cpu: CPUArchitecture): URI = packagesDirectoryURL("appcast-${cpu.identifier}.rss")
	
	/**
	 * Shows the whole underlying config as flat properties, not just the fields read here.
	 */
	override fun toString(): String = ConfigUtilities.renderToFlatProperties(obj)

	enum class WebServer {
		NONE, APACHE2
	}
}
