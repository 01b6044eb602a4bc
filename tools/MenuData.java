/*
 * Writes the menu resources in three passes: solid-colour PNGs through png, then the help and
 * about texts as two blocks that each start with an int count, then six MIDI files that each hold
 * one silent bar. Each pass overwrites any file already there. The bin and sound directories are
 * created first, but the images go straight into R, so that directory must already exist.
 */
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import javax.imageio.ImageIO;

// Writes the menu side's resources: flat placeholder PNGs for every image GameCanvas loads, /bin/help_about.bin
// (the layout GameCanvas.loadHelpAndAbout reads) and silent MIDI tunes /sound/0..5.mid. From the project root:
// java tools/MenuData.java
public class MenuData {
    static final String R = "src/main/resources/";

    public static void main(String[] args) throws Exception {
        png("logo_1", 200, 100, 0xc04040); png("logo_2", 200, 100, 0x40a040); png("logo_3", 200, 100, 0x4040c0);
        png("mainMenu", 240, 320, 0x283848); png("zi", 160, 20, 0xe0e0e0); png("arrow", 200, 24, 0x506090);
        png("blue", 16, 16, 0x2040ff); png("green", 16, 16, 0x20c040);
        png("loading2", 200, 100, 0x806040); png("loading", 120, 12, 0xd0d0d0);
        png("menuBG", 150, 180, 0x304860); png("face", 96, 26, 0x605040);
        png("suzi", 60, 8, 0xffe060); png("shoulei", 16, 16, 0xa0a0a0); png("fengshu", 16, 16, 0xc0a000);
        png("border", 10, 10, 0xc0a060); png("L_edge", 4, 10, 0x907040); png("T_edge", 10, 4, 0x907040);
        png("num1", 70, 10, 0xff4040); png("num2", 70, 10, 0x40ff40);
        png("UIshuxing", 240, 320, 0xd8d0b8); png("story", 200, 150, 0x504030); png("story2", 200, 150, 0x304050);

        new File(R + "bin").mkdirs();
        // Layout: an int count of 1, then the help text, then a count of 1 and the about text;
        // try-with-resources closes the stream even when a write fails.
        try (DataOutputStream o = new DataOutputStream(new FileOutputStream(R + "bin/help_about.bin"))) {
            o.writeInt(1);
            o.writeUTF("Phím 2, 4, 6, 8 hoặc phím điều hướng: di chuyển nhân vật. Phím 5 hoặc phím giữa: tấn công"
                    + " và xác nhận. Phím mềm trái: xác nhận. Phím mềm phải: quay lại; khi đang chơi, mở menu tạm dừng."
                    + " Trong hộp thoại, bấm 5 để đọc tiếp. Trong trang hướng dẫn, phím trái và phải để lật trang.");
            o.writeInt(1);
            o.writeUTF("Xâm lược Nhật Bản, phiên bản 1.0. Liên hệ: hotro@example.com, hoặc chọn mục thứ ba của"
                    + " menu chính để gọi đường dây nóng.");
        }

        new File(R + "sound").mkdirs();
        // Each file has a MIDI header chunk (six bytes: format 0, one track, 96 ticks per quarter
        // note) and a five-byte track; the delta 0x83 0x00 reads as 3 * 128 + 0 = 384 ticks, four
        // quarter notes, before the end-of-track event FF 2F 00.
        for (int t = 0; t <= 5; t++) { // one bar of silence: header, then a track holding only its end, 384 ticks on
            try (FileOutputStream o = new FileOutputStream(R + "sound/" + t + ".mid")) {
                o.write(new byte[]{'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96,
                        'M', 'T', 'r', 'k', 0, 0, 0, 5, (byte) 0x83, 0, (byte) 0xff, 0x2f, 0});
            }
        }
    }

    /**
     * Fills the whole image with one colour and disposes the graphics context before the image is
     * encoded.
     */
    static void png(String name, int w, int h, int rgb) throws Exception {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(rgb));
        g.fillRect(0, 0, w, h);
        g.dispose();
        ImageIO.write(img, "png", new File(R + name + ".png"));
    }
}
