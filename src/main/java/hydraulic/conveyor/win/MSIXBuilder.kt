package hydraulic.conveyor.win

private const val FIXED_DOSTIME: Int = 0x00210800
private const val CENTRAL_DIRECTORY_ENTRY_BASE_SIZE = 46
