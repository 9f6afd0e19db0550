package com.belsatro.ezreprotokatalon;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EasyReproToKatalonConverterTest {

    @Test
    void crlfAndLfFilesGiveTheSameScripts(@TempDir Path lf, @TempDir Path crlf) throws Exception {
        String code = Files.readString(Paths.get("..", "test", "LoginTests.cs"));
        Files.writeString(lf.resolve("LoginTests.cs"), code);
        Files.writeString(crlf.resolve("LoginTests.cs"), code.replace("\n", "\r\n"));

        new EasyReproToKatalonConverter().convertEasyReproToKatalon(lf.resolve("LoginTests.cs").toString());
        new EasyReproToKatalonConverter().convertEasyReproToKatalon(crlf.resolve("LoginTests.cs").toString());

        String[] names = lf.resolve("KatalonAssets").toFile().list();
        Arrays.sort(names);
        assertArrayEquals(new String[] { "LoginTests_WEBTestLogin.groovy", "LoginTests_WEBTestLogout.groovy" }, names);
        for (String name : names) {
            assertEquals(Files.readString(lf.resolve("KatalonAssets").resolve(name)),
                    Files.readString(crlf.resolve("KatalonAssets").resolve(name)));
        }
    }
}
