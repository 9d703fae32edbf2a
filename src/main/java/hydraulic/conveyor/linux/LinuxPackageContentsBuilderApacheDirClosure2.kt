/*
 * Supplies the Apache site directory, relative to the package root.
 */
package hydraulic.conveyor.linux

internal object LinuxPackageContentsBuilderApacheDirClosure2 : () -> String {
    override fun invoke() = "etc/apache2/sites-available/"
}
