package hydraulic.utils.text

/** Compares dotted version strings numerically ("10.14.0" < "11"). */
typealias ComparableVersion = org.apache.maven.artifact.versioning.ComparableVersion
