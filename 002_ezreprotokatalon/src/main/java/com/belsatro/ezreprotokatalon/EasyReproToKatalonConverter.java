/*
 * Converts test source files written with EasyRepro into Katalon Groovy scripts. The public entry
 * reads a source file and uses a regex to split it into [TestMethod] blocks. For each block it
 * builds a script by matching every line against the whole-line patterns in Mapper and putting
 * fixed Katalon imports and browser-opening lines in front. When an OpenAI key is set in the
 * environment, each block is also sent to a chat completions endpoint, and groovy code from the
 * reply replaces the mapped script. Scripts are written to a KatalonAssets folder beside the
 * source file.
 */
package com.belsatro.ezreprotokatalon;

import com.fasterxml.jackson.core.io.JsonStringEncoder;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Holds no instance state; every helper is static, and the one instance method only serves as the
 * entry point.
 */
public class EasyReproToKatalonConverter {

    /**
     * Read once when the class loads, so a change to the variable needs a restart; the empty
     * default turns off the OpenAI path.
     */
    private static final String apiKey = System.getenv().getOrDefault("OPENAI_API_KEY", "");

//==============================================================
//									Entrypoints
    public void convertEasyReproToKatalon(String filePath) {

        try {
            // Files.readString decodes as UTF-8 and throws an IOException on malformed input,
            // which is rethrown unchecked below.
            String easyReproCode = Files.readString(Paths.get(filePath));
            // A file with no [TestMethod] blocks gives an empty list, so no folder or file is
            // created.
            ArrayList<String> easyReproTestMethods = getTestMethods(easyReproCode);
            convertEasyReproToKatalon(easyReproTestMethods, filePath);
        }catch (IOException e) {
            throw new UncheckedIOException(e);
        }

    }

    // Writes one Katalon script per test method into a KatalonAssets folder next to the source file
    private static void convertEasyReproToKatalon(ArrayList<String> easyReproTestMethods, String filePath) throws IOException {
        // For /work/tests/Login.cs this is Login.cs, and parentFolder below becomes /work/tests.
        String srcFileName = new File(filePath).getName();
        // Removes a separator plus the file name from the end, which gives the folder.
        String parentFolder = filePath.replaceAll(Pattern.quote(File.separator) + srcFileName + "$", "");

        for(String easyReproTestMethod : easyReproTestMethods) {
            // Element 0 holds the method name and element 1 the script text.
            String[] katalonScript = easyReproTestToKatalonTest(easyReproTestMethod);
            // With a key, the OpenAI code replaces the Mapper translation unless the request failed
            // (null) or the reply had no groovy block ("***")
            if (!apiKey.isEmpty()) {
                String gptScript = easyReproTestToKatalonTestGPT(easyReproTestMethod);
                if (gptScript != null && !gptScript.equals("***"))
                    katalonScript[1] = gptScript;
            }
            // Only the text before the first dot of the source name is kept, so Login.cs with
            // method CreateAccount gives Login_CreateAccount. Two methods with the same name write
            // to one file, and the later one wins.
            String destFileName = srcFileName.split("\\.")[0]  + "_" + katalonScript[0];

            String destFile = parentFolder + File.separator + "KatalonAssets" + File.separator + destFileName + ".groovy";
            String destFolder = parentFolder + File.separator + "KatalonAssets";

            // Create the output folder and file if missing

            Path destFolderPath = Paths.get(destFolder);
            Path destFilePath = Paths.get(destFile);

            // createDirectories also builds any missing parent folders.
            if(!Files.exists(destFolderPath))
                Files.createDirectories(destFolderPath);
            if(!Files.exists(destFilePath))
                Files.createFile(destFilePath);

            // Files.write with no options truncates existing content, so a rerun replaces earlier
            // output; getBytes uses the platform default charset.
            Files.write(destFilePath, katalonScript[1].getBytes());
        }
    }


//======================================================================
//                         Convert Methods


    private static String multiLineToSingleLine(String multiLine) {
        // Removes the two-character sequence backslash followed by n, not real line breaks.
        return multiLine.replace("\\n", "");
    }

    private static ArrayList<String> getTestMethods(String singleLine) {
        ArrayList<String> testMethods = new ArrayList<>();

        // From a [TestMethod] attribute up to the first pair of closing braces (using block, method)
        String regex = "(\\[TestMethod\\][\\n|\\s|\\S]*?\\}+[\\n|\\s]*\\})";
        Pattern pattern = Pattern.compile(regex, Pattern.MULTILINE);
        Matcher matcher = pattern.matcher(singleLine);

        while(matcher.find()) {
            // The pattern has a single group, so each find adds exactly one method text.
            for(int j = 1; j <= matcher.groupCount(); j++) {
                testMethods.add(matcher.group(j));
            }
        }

        return testMethods;
    }

    /**
     * Parses a fixed inline XML string, not the file at filePath, and walks the element found at
     * /root.
     */
    private static void xml(String filePath) {
        String xmlContent = "<root><element1>Value 1</element1><element2>Value 2</element2></root>";

        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            DocumentBuilder builder = factory.newDocumentBuilder();
            InputSource inputSource = new InputSource(new StringReader(xmlContent));
            Document document = builder.parse(inputSource);

            String xpathExpression = "/root";
            Node rootNode = getNodeByXPath(document, xpathExpression);

            if (rootNode != null) {
                printNode(rootNode);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static Node getNodeByXPath(Document document, String xpathExpression) throws XPathExpressionException {
        XPathFactory xPathFactory = XPathFactory.newInstance();
        XPath xpath = xPathFactory.newXPath();

        XPathExpression expr = xpath.compile(xpathExpression);

        // XPathConstants.NODE yields the first matching node in document order, or null when
        // nothing matches, which the caller checks.
        return (Node) expr.evaluate(document, XPathConstants.NODE);
    }

    /**
     * Recurses depth-first and descends only into element children; text nodes such as Value 1 are
     * skipped.
     */
    private static void printNode(Node node) {
        NodeList childNodes = node.getChildNodes();
        for (int i = 0; i < childNodes.getLength(); i++) {
            Node childNode = childNodes.item(i);
            if (childNode.getNodeType() == Node.ELEMENT_NODE) {
                printNode(childNode);
            }
        }
    }




    private static String[] easyReproTestToKatalonTest(String easyReproTestMethod) {
        // Every generated script begins with these Katalon imports and then opens and maximizes a
        // browser; mapped lines are appended after them.
        String staticLines = "" +
                "\t\timport static com.kms.katalon.core.checkpoint.CheckpointFactory.findCheckpoint\n" +
                "\t\timport static com.kms.katalon.core.testcase.TestCaseFactory.findTestCase\n" +
                "\t\timport static com.kms.katalon.core.testdata.TestDataFactory.findTestData\n" +
                "\t\timport static com.kms.katalon.core.testobject.ObjectRepository.findTestObject\n" +
                "\t\timport static com.kms.katalon.core.testobject.ObjectRepository.findWindowsObject\n" +
                "\t\timport com.kms.katalon.core.checkpoint.Checkpoint as Checkpoint\n" +
                "\t\timport com.kms.katalon.core.cucumber.keyword.CucumberBuiltinKeywords as CucumberKW\n" +
                "\t\timport com.kms.katalon.core.mobile.keyword.MobileBuiltInKeywords as Mobile\n" +
                "\t\timport com.kms.katalon.core.model.FailureHandling as FailureHandling\n" +
                "\t\timport com.kms.katalon.core.testcase.TestCase as TestCase\n" +
                "\t\timport com.kms.katalon.core.testdata.TestData as TestData\n" +
                "\t\timport com.kms.katalon.core.testng.keyword.TestNGBuiltinKeywords as TestNGKW\n" +
                "\t\timport com.kms.katalon.core.testobject.TestObject as TestObject\n" +
                "\t\timport com.kms.katalon.core.webservice.keyword.WSBuiltInKeywords as WS\n" +
                "\t\timport com.kms.katalon.core.webui.keyword.WebUiBuiltInKeywords as WebUI\n" +
                "\t\timport com.kms.katalon.core.windows.keyword.WindowsBuiltinKeywords as Windows\n" +
                "\t\timport internal.GlobalVariable as GlobalVariable\n" +
                "\t\timport org.openqa.selenium.Keys as Keys\n" +
                "\n" +
                "\t\tWebUI.openBrowser('')\n" +
                "\n" +
                "\t\tWebUI.maximizeWindow()\n";
        String test = "";

        // Stays empty when no line matches the signature pattern, which gives an output file name
        // ending in an underscore, such as Login_.groovy.
        String methodName = "";
        // Splitting on "\r?\n" gives the same lines for CRLF and LF input.
        String[] easyTestLines = easyReproTestMethod.split("\\r?\\n");
        for (String line : easyTestLines) {

            String matchedLine =checkMatches(line);
            // Method signature line: take the method name from the last group
            if(matchedLine.equals("******MethodName*******")){
                // For the line "        public void CreateAccount()", the first find starts at
                // position 0: the optional groups skip, and the greedy (.*\s) takes everything up
                // to the last space before the name. Group 4 then holds CreateAccount.
                String regex = "(public|private|protected|default|static\\s*)?(static\\s*)?(.*\\s)(.*)\\(\\)";
                Pattern pattern = Pattern.compile(regex);
                Matcher matcher = pattern.matcher(line);

                ArrayList<String> matches = new ArrayList<>();
                while(matcher.find()) {
                    for(int i = 1; i <= matcher.groupCount(); i++) {
                        matches.add(matcher.group(i));
                    }
                }

                // Takes group 4 of the last find, which relies on the signature line producing at
                // least one find.
                methodName = matches.get(matches.size()-1);
            } else if (!matchedLine.equals("")) {
                test = test + "\n" + matchedLine;
            }
        }

        return new String[] { methodName, staticLines + test };

    }

    /**
     * Compiles each Mapper key on every call and returns the value of the first key that matches
     * the whole line, because matches() is used rather than find(). Map.ofEntries has no fixed
     * iteration order, so a line that fits two keys could map either way. Returns an empty string
     * when no key matches.
     */
    private static String checkMatches(String input) {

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






    // Converts a test method through the OpenAI chat completions API
    private static String easyReproTestToKatalonTestGPT(String easyReproTestMethod) {
        // Goes into the JSON body unescaped, so it must contain no quotes or backslashes.
        String sysPrefix = "Generate Katalon Test Case from the following Easy Repro Test Method: ";

        // Escaped for a JSON string because callGPTApi places this text inside a JSON string literal.
        easyReproTestMethod = new String(JsonStringEncoder.getInstance().quoteAsString(easyReproTestMethod));
        System.out.println(easyReproTestMethod);

        String response = null;
        try {
            response = callGPTApi(apiKey, sysPrefix, easyReproTestMethod);
        } catch (IOException e) {
            e.printStackTrace();
            // HttpURLConnection.getInputStream throws IOException for HTTP error statuses, so a
            // failed request also ends here and returns null, and the caller keeps the Mapper
            // script.
            return null;
        }
        System.out.println(response);
        // at() takes a JSON Pointer; the node's text has real newlines and quotes.
        String gptReply = stringToJsonNode(response, "/choices/0/message/content");
        System.out.println("gptReply :" + gptReply);


        String gptReplyToCode =  "";
        // Each groovy block's code, across lines
        String regex = "```groovy\\n(.*?)```";
        Pattern pattern = Pattern.compile(regex, Pattern.DOTALL);
        Matcher matcher = pattern.matcher(gptReply);

        while(matcher.find()) {
            for(int i = 1; i <= matcher.groupCount(); i++) {
                gptReplyToCode = gptReplyToCode + matcher.group(i);
            }
        }

        // A missing content path makes at() return a missing node whose asText() is empty, which
        // also leads to "***".
        return gptReplyToCode.equals("") ? "***" : gptReplyToCode;
    }

    private static String callGPTApi(String apiKey, String sysPrefix, String easyReproTestMethod) throws IOException {
        // The path is appended directly, so a base URL ending in / produces //chat/completions.
        String apiUrl = System.getenv().getOrDefault("OPENAI_BASE_URL", "https://api.openai.com/v1") + "/chat/completions";
        URL url = new URL(apiUrl);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setRequestProperty("Authorization", "Bearer " + apiKey);

        connection.setDoOutput(true);
        // Both message contents are spliced in as raw text, and the user part arrives already
        // JSON-escaped from the caller; max_tokens caps the reply at 4000 tokens.
        String jsonInputString = "{\"model\":\"gpt-4-1106-preview\",\"messages\":[{\"role\":\"system\",\"content\":\"" + sysPrefix + "\"},{\"role\":\"user\",\"content\":\"" + easyReproTestMethod + "\"}],\"max_tokens\":4000}";
        System.out.println(jsonInputString);
        try (OutputStream os = connection.getOutputStream()) {
            byte[] input = jsonInputString.getBytes("utf-8");
            os.write(input, 0, input.length);
        }

        // Each line is trimmed and the lines are joined without separators. The JSON still parses,
        // because JSON strings cannot hold raw newlines, so only whitespace between tokens is
        // lost.
        try (BufferedReader br = new BufferedReader(new InputStreamReader(connection.getInputStream(), "utf-8"))) {
            StringBuilder response = new StringBuilder();
            String responseLine;
            while ((responseLine = br.readLine()) != null) {
                response.append(responseLine.trim());
            }
            return response.toString();
        } finally {
            // Runs even when reading fails, so the connection is released on both paths.
            connection.disconnect();
        }
    }

    /**
     * Builds a new ObjectMapper on each call; any parse error is printed and gives null instead of
     * an exception.
     */
    private static String stringToJsonNode(String json, String pointer) {
        try {
            ObjectMapper objectMapper = new ObjectMapper();
            JsonNode jsonNode = objectMapper.readTree(json);
            return jsonNode.at(pointer).asText();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

}
