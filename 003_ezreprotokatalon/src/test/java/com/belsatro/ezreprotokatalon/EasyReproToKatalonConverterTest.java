package com.belsatro.ezreprotokatalon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EasyReproToKatalonConverterTest {

	@Test
	void writesOneScriptPerTestMethodInItsOwnFormat(@TempDir Path dir) throws Exception {
		Path cs = Files.copy(Paths.get("..", "test", "LoginTests.cs"), dir.resolve("LoginTests.cs"));

		new EasyReproToKatalonConverter().convertEasyReproToKatalon(cs.toString());

		assertEquals(2, dir.resolve("KatalonAssets").toFile().list().length);
		for (String method : new String[] { "WEBTestLogin", "WEBTestLogout" }) {
			String script = Files.readString(dir.resolve("KatalonAssets").resolve("LoginTests_" + method + ".groovy"));
			assertTrue(script.endsWith("\n\nCustomKeywords.'powerapps.Actions.loginToApp'(GlobalVariable.URL, "
					+ "GlobalVariable.UserName, GlobalVariable.Password, 0)"), script);
		}
	}
}
