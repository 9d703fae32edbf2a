package dev.hydraulic.types.machines

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class MachineTest {
    private fun parse(s: String, expand: Boolean = true) = Machine.parseAll(s, expand).map { it.toString() }.sorted()

    @Test
    fun `machine strings parse and partial ones expand`() {
        assertEquals(listOf("windows.amd64"), parse("windows.amd64", false))
        assertEquals(listOf("mac.aarch64", "mac.amd64"), parse("mac"))
        assertEquals(listOf("linux.amd64.glibc", "linux.amd64.muslc"), parse("linux.amd64"))
        assertEquals(8, Machine.parseAll("linux", true).size + Machine.parseAll("mac", true).size + Machine.parseAll("windows", true).size)
        // Linux machines are glibc unless said otherwise, and equal whichever way they're made.
        assertEquals(Machine.LINUX_AMD64, Machine.of(OperatingSystems.Linux, CPUArchitectures.AMD64))
        assertEquals(Machine.LINUX_AMD64, Machine.parseAll("linux.amd64.glibc", false).single())
        assertEquals(CPUArchitectures.AARCH64, CPUArchitecture.from("arm64"))
        assertEquals(CPUArchitectures.AMD64, CPUArchitecture.from("x86_64"))
    }

    @Test
    fun `bad machine strings are refused`() {
        for (bad in listOf("beos.amd64", "mac.sparc", "linux.amd64.bionic", "windows.amd64.glibc"))
            assertThrows<IllegalArgumentException>(bad) { Machine.parseAll(bad, true) }
        assertThrows<IllegalArgumentException> { Machine.parseAll("mac", false) }
    }
}
