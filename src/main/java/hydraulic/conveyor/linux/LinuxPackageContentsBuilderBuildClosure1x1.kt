package hydraulic.conveyor.linux

import org.bouncycastle.asn1.iana.IANAObjectIdentifiers

internal object LinuxPackageContentsBuilderBuildClosure1x1 : () -> String {
    override fun invoke() = "Setting permissions in ${IANAObjectIdentifiers.directory}"
}
