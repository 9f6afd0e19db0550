package com.belsatro.ezreprotokatalon;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EasyReproToKatalonConverter {

	private static final String apiKey = "";

	public void convertEasyReproToKatalon(String filePath) {

		try {
			// we load the test file in as a string

			List<String> easyReproMultiLineCode = Files.readAllLines(Paths.get(filePath));
			String easyReproCode = multiLineToSingleLine(easyReproMultiLineCode);
			// we create an array list that can hold all test methods within a single file
			ArrayList<String> easyReproTestMethods = getTestMethods(easyReproCode);
			// we create katalon test files for each test method stored in the array list of
			// strings
			convertEasyReproToKatalon(easyReproTestMethods, filePath);

		} catch (IOException e) {
			// The first I/O failure stops the conversion and reaches the caller; files already
			// written remain.
			throw new UncheckedIOException(e);
		}

	}

	// converts easy repro test methods to groovy and writes a katalon file for each
	private static void convertEasyReproToKatalon(ArrayList<String> easyReproTestMethods, String filePath)
			throws IOException {

		String srcFileName = new File(filePath).getName();
		// Strips a trailing separator plus the file name; for example "C:\tests\Login.cs" becomes
		// "C:\tests" on Windows, and "/tests/Login.cs" becomes "/tests" elsewhere.
		String parentFolder = filePath.replaceAll(Pattern.quote(File.separator) + srcFileName + "$", "");
		// Begin translation of each easy repro test method to a katalon testcase
		for (String easyReproTestMethod : easyReproTestMethods) {
			// this is where each easy repro test is translated
			String[] katalonScript = easyReproTestToKatalonTest(easyReproTestMethod);

			// Joins the source name up to its first dot with the test method name; "Login.cs" and
			// "CreateAccount" give "Login_CreateAccount".
			String destFileName = srcFileName.split("\\.")[0] + "_" + katalonScript[0];
			String destFile = parentFolder + File.separator + "KatalonAssets" + File.separator + destFileName + ".groovy";
			String destFolder = parentFolder + File.separator + "KatalonAssets";

			Path destFolderPath = Paths.get(destFolder);
			Path destFilePath = Paths.get(destFile);

			// creating Katalon Assets directory
			if (!Files.exists(destFolderPath)) {
				// The folder must exist before createFile, which does not create missing parent
				// directories.
				Files.createDirectories(destFolderPath);
			}

			if (!Files.exists(destFilePath)) {
				Files.createFile(destFilePath);
			}

			// here we write to the destination katalon test file the translation of each test in a single easyrepro file
			Files.write(destFilePath, katalonScript[1].getBytes());

		}

	}

	// converts a string of multiline text to a strinig of singleline text
	private static String multiLineToSingleLine(List<String> multiLine) {

		String code = "";
		for (String line : multiLine) {
			// Every line is prefixed with a newline, so the result starts with "\n" and can later
			// be split back on "\n".
			code += "\n" + line;

		}
		return code;
	}

	// get all test methods in a single test file and create strings representing
	// each test method
	private static ArrayList<String> getTestMethods(String singleLine) {

		int count = countStringInstances(singleLine, "[TestMethod]");
		ArrayList<String> testMethods = new ArrayList<String>();
		// up to the first pair of closing braces (using block, method)
		String regex = "(\\[TestMethod\\][\\n|\\s|\\S]*?\\}+[\\n|\\s]*\\})";

		Pattern pattern = Pattern.compile(regex, Pattern.MULTILINE);
		Matcher matcher = pattern.matcher(singleLine);
		for (int i = 1; i <= count; i++) {

			// each pass takes the next test method
			if (matcher.find()) {
				for (int j = 1; j <= matcher.groupCount(); j++) {

					testMethods.add(matcher.group(j));

				}
			}
		}

		return testMethods;

	}

	// translates a single easy repro test to a single katalon test
	/*
	 *
	 * Each line within an easy repro test method is checked for matches within
	 * the mapper class, where many of easy repro methods are mapped to equivalent
	 * katalon code. The line declaring the method gives the test name.
	 *
	 */
	private static String[] easyReproTestToKatalonTest(String easyReproTestMethod) {

		String staticLines = "import static com.kms.katalon.core.checkpoint.CheckpointFactory.findCheckpoint\n"
				+ "import static com.kms.katalon.core.testcase.TestCaseFactory.findTestCase\n"
				+ "import static com.kms.katalon.core.testdata.TestDataFactory.findTestData\n"
				+ "import static com.kms.katalon.core.testobject.ObjectRepository.findTestObject\n"
				+ "import static com.kms.katalon.core.testobject.ObjectRepository.findWindowsObject\n"
				+ "import com.kms.katalon.core.checkpoint.Checkpoint as Checkpoint\n"
				+ "import com.kms.katalon.core.cucumber.keyword.CucumberBuiltinKeywords as CucumberKW\n"
				+ "import com.kms.katalon.core.mobile.keyword.MobileBuiltInKeywords as Mobile\n"
				+ "import com.kms.katalon.core.model.FailureHandling as FailureHandling\n"
				+ "import com.kms.katalon.core.testcase.TestCase as TestCase\n"
				+ "import com.kms.katalon.core.testdata.TestData as TestData\n"
				+ "import com.kms.katalon.core.testng.keyword.TestNGBuiltinKeywords as TestNGKW\n"
				+ "import com.kms.katalon.core.testobject.TestObject as TestObject\n"
				+ "import com.kms.katalon.core.webservice.keyword.WSBuiltInKeywords as WS\n"
				+ "import com.kms.katalon.core.webui.keyword.WebUiBuiltInKeywords as WebUI\n"
				+ "import com.kms.katalon.core.windows.keyword.WindowsBuiltinKeywords as Windows\n"
				+ "import internal.GlobalVariable as GlobalVariable\n"
				+ "import org.openqa.selenium.Keys as Keys\n" + "\n"
				+ "WebUI.openBrowser('')\n" + "\n"
				+ "WebUI.maximizeWindow()";
		String test = "";
		String methodName = "";
		String[] easyTestLines = easyReproTestMethod.split("\\n");

		for (String line : easyTestLines) {

			String matchedLine = checkMatches(line);
			// The sentinel marks a method declaration; the last capture group is the identifier
			// before "()", so "public void CreateAccount()" yields "CreateAccount".
			if (matchedLine.equals("******MethodName*******")) {
				String regex = "(public|private|protected|default|static\\s*)?(static\\s*)?(.*\\s)(.*)\\(\\)";
				Pattern pattern = Pattern.compile(regex);
				Matcher matcher = pattern.matcher(line);
				ArrayList<String> matches = new ArrayList<String>();
				while (matcher.find()) {
					for (int i = 1; i <= matcher.groupCount(); i++) {
						matches.add(matcher.group(i));
					}
				}

				methodName = matches.get(matches.size() - 1);
			}

			else if (!matchedLine.equals("")) {
				test += "\n" + "\n" + matchedLine;
			}
		}

		// Index 0 is the test name, which is empty if no declaration matched; index 1 is the fixed
		// header plus the translated lines.
		return new String[] { methodName, staticLines + test };

	}

	private static String checkMatches(String input) {

		// HashMap order is unspecified and the first whole-line match wins, so keys must not
		// overlap.
		for (Map.Entry<String, String> entry : Mapper.MAP.entrySet()) {
			String regex = entry.getKey();
			Pattern pattern = Pattern.compile(regex);
			Matcher matcher = pattern.matcher(input);
			if (matcher.matches()) {
				return entry.getValue();

			}

		}
		return "";

	}

	private static int countStringInstances(String text, String searchString) {
		int instancesCount = 0;
		int index = text.indexOf(searchString);
		while (index != -1) {
			instancesCount++;
			// The search resumes after the whole match, so only non-overlapping occurrences are
			// counted.
			index = text.indexOf(searchString, index + searchString.length());
		}
		return instancesCount;
	}

}
