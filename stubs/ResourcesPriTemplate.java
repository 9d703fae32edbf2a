// Stands in for MakePri (Windows SDK), which made the template `windows/resources.pri` (under app.dir) that
// hydraulic.conveyor.win.PRIFileEditor copies and patches for each MSIX. MakePri only runs on Windows, so this writes a
// plain file with the layout PRIFileEditor relies on, for an identity name of 45 characters: the "mrm_pri2" header,
// 17 table-of-contents entries, the sections (each with a header, a DEF5FADE end marker and its length), the
// hierarchical schema section at offset 1056 holding the resource map URI, the identity name and the scope and item
// names (Files/ConveyorMsixResources/{Square150x150Logo,Square44x44Logo,StoreLogo}.png), and the DEFFFADE trailer.
// The other sections hold nothing but a note saying what the file is. Windows would not accept it as a real PRI.
// Run: java stubs/ResourcesPriTemplate.java src/main/dist/windows/resources.pri

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public class ResourcesPriTemplate {
    static final String IDENTITY = "ConveyorStandIn.ResourcesPriTemplate.Identity";   // 45 characters
    static final int SECTIONS_START = 32 + 17 * 32, FILE_SIZE = 3504;

    public static void main(String[] args) throws Exception {
        if (IDENTITY.length() != 45) throw new AssertionError();
        // Section offsets (relative to SECTIONS_START) and lengths: 2 before the schema, the schema, 14 after it.
        int[] offsets = new int[18];
        int[] lengths = {240, 240, 512, 136, 136, 136, 136, 136, 136, 136, 136, 136, 136, 136, 136, 136, 152};
        for (int i = 0; i < 17; i++) offsets[i + 1] = offsets[i] + lengths[i];

        ByteBuffer b = ByteBuffer.allocate(FILE_SIZE).order(ByteOrder.LITTLE_ENDIAN);
        b.put(ascii("mrm_pri2")).putShort((short) 0).putShort((short) 1).putInt(FILE_SIZE).putInt(32).putInt(SECTIONS_START)
                .putShort((short) 17).putShort((short) 0xFFFF).putInt(0);
        for (int i = 0; i < 17; i++)
            b.put(sectionName(i)).putShort((short) 0).putShort((short) 0).putInt(0).putInt(offsets[i]).putInt(lengths[i]);
        for (int i = 0; i < 17; i++) {
            int start = SECTIONS_START + offsets[i];
            b.position(start).put(sectionName(i)).putInt(0).putShort((short) 0).putShort((short) 0).putInt(lengths[i]).putInt(0);
            if (i == 2) schema(b);
            else if (i == 0) b.put(ascii("Stand-in for a MakePri resources.pri template (Windows SDK), written by stubs/ResourcesPriTemplate.java."));
            b.position(start + lengths[i] - 8).putInt(0xDEF5FADE).putInt(lengths[i]);
        }
        b.putInt(0xDEFFFADE).putInt(FILE_SIZE).put(ascii("mrm_pri2"));
        Files.createDirectories(Path.of(args[0]).toAbsolutePath().getParent());
        Files.write(Path.of(args[0]), b.array());
    }

    // The hierarchical schema after its section header: names, counts, the two identity strings, then the scopes and items.
    static void schema(ByteBuffer b) {
        String uri = "ms-appx://" + IDENTITY + "/";
        b.putShort((short) 1).putShort((short) (uri.length() + 1)).putShort((short) (IDENTITY.length() + 1)).putShort((short) 0)
                .put(sectionName(-1)).putShort((short) 1).putShort((short) 0).putInt(0)
                .putInt(0)                      // checksum: PRIFileEditor writes it for the real identity name
                .putInt(3).putInt(3)            // scopes, items
                .put(utf16(uri)).put(utf16(IDENTITY));
        // Each scope or item: parent index, name length and offset (in characters), then the names.
        String[] names = {"", "Files", "ConveyorMsixResources", "Square150x150Logo.png", "Square44x44Logo.png", "StoreLogo.png"};
        int[] parents = {0xFFFF, 0, 1, 2, 2, 2};
        int offset = 0;
        for (int i = 0; i < names.length; i++) {
            b.putShort((short) parents[i]).putShort((short) names[i].length()).putInt(offset);
            offset += names[i].length() + 1;
        }
        for (String name : names) b.put(utf16(name));
    }

    static byte[] sectionName(int i) {
        String name = switch (i) {
            case -1 -> "[def_hnamesx]  ";
            case 0 -> "[mrm_decn_info]";
            case 1 -> "[mrm_pridescex]";
            case 2 -> "[mrm_hschemaex] ";
            default -> String.format("[mrm_section%02d]", i);
        };
        return ascii((name + "\0").substring(0, 16));
    }

    static byte[] ascii(String s) { return s.getBytes(StandardCharsets.US_ASCII); }

    static byte[] utf16(String s) { return (s + "\0").getBytes(StandardCharsets.UTF_16LE); }
}
