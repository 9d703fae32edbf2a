/*
 * Supplies the nginx site directory, relative to the package root.
 */
package hydraulic.conveyor.linux

internal object LinuxPackageContentsBuilderNginxDirClosure2 : () -> String {
    override fun invoke() = "etc/nginx/sites-available/"
}
