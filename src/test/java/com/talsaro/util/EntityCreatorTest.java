/*
 * Tests EntityCreator.main, which takes a project root as its first argument, reads
 * res/xml/tables.xml under it, and writes Java entity classes under
 * src/com/android/talsaro/entity. Each test builds a small project in a JUnit temporary folder
 * with project, runs main, and then checks one of three outputs: the generated source text, the
 * captured standard output, or the records sent to the EntityCreator logger.
 */
package com.talsaro.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class EntityCreatorTest {

    /**
     * TemporaryFolder makes a fresh directory before each test and deletes it afterwards, so the
     * fixed folder names "project" and "empty" never clash between tests.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * Wraps the given table elements in an XML declaration and a tables root element, and returns
     * the new root folder to pass to main. The mkdirs call is needed because res/xml does not
     * exist yet, and without it writeString would fail.
     */
    private File project(String tables) throws IOException {
        File root = temp.newFolder("project");
        File xml = new File(root, "res/xml/tables.xml");
        xml.getParentFile().mkdirs();
        Files.writeString(xml.toPath(), "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<tables>\n" + tables + "</tables>\n");
        return root;
    }

    /**
     * Reads the class file main should have written for the given class name; if the file is
     * missing, the IOException fails the test.
     */
    private String generated(File root, String className) throws IOException {
        return Files.readString(new File(root, "src/com/android/talsaro/entity/" + className + ".java").toPath());
    }

    @Test
    public void writesOneEntityClassPerTable() throws IOException {
        File root = project(
                "<table name=\"user_account\" id=\"7\">\n"
                + "<field type=\"text\" name=\"user_name\"/>\n"
                + "<field type=\"integer\" name=\"age\"/>\n"
                + "<field type=\"datetime\" name=\"created\"/>\n"
                + "</table>\n"
                + "<table name=\"item\">\n"
                + "<field type=\"double\" name=\"price\"/>\n"
                + "<field type=\"float\" name=\"weight\"/>\n"
                + "<field type=\"foreign-key\" name=\"owner_id\"/>\n"
                + "</table>\n");

        // The root is passed without a trailing separator here, while the second test appends "/",
        // so both path forms are used.
        EntityCreator.main(new String[] {root.getPath()});

        String user = generated(root, "UserAccount");
        // The expected header shows the naming rules. user_account becomes the class UserAccount,
        // and id 7 becomes TABLE_ID. The columns follow COLUMN_ID sorted by name (age, created,
        // user_name) rather than in XML order. The Date import appears because a datetime field is
        // present.
        assertTrue(user.startsWith("package com.android.talsaro.entity;\n\nimport android.database.Cursor;\n"
                + "import java.util.Date;\nimport com.android.talsaro.Entity;\n\n"
                + "public class UserAccount extends Entity{\n\n"
                + "\tpublic static final String TABLE_NAME = \"user_account\";\n"
                + "\tpublic static final int TABLE_ID = 7;\n\n"
                + "\tpublic static final String COLUMN_ID = \"_id\";\n"
                + "\tpublic static final String COLUMN_AGE = \"age\";\n"
                + "\tpublic static final String COLUMN_CREATED = \"created\";\n"
                + "\tpublic static final String COLUMN_USER_NAME = \"user_name\";\n\n"
                + "\tpublic UserAccount(Cursor c) {\n\t\tsuper(TABLE_NAME, c);\n\t}\n\n"
                + "\tpublic UserAccount(int id) {\n\t\tsuper(TABLE_NAME, (long)id);\n\t}\n\n"
                + "\tpublic UserAccount(String xml) {\n\t\tsuper(TABLE_NAME, xml);\n\t}\n\n"
                + "\tpublic UserAccount() {\n\t\tsuper(TABLE_NAME);\n\t}\n\n"));
        // An integer field gets an Integer getter backed by getInt. The setter parameter keeps the
        // raw field name, as setUserName(String user_name) below shows.
        assertTrue(user.contains("\tpublic Integer getAge() {\n\t\treturn getInt(COLUMN_AGE);\n\t}\n\n"
                + "\tpublic void setAge(Integer age) {\n\t\tsetValue(COLUMN_AGE, age);\n\t}\n"));
        assertTrue(user.contains("\tpublic Date getCreated() {\n\t\treturn getDate(COLUMN_CREATED);\n"));
        assertTrue(user.contains("\tpublic void setUserName(String user_name) {\n\t\tsetValue(COLUMN_USER_NAME, user_name);\n"));

        String item = generated(root, "Item");
        // The item table has no id attribute and no datetime field, so neither TABLE_ID nor the
        // Date import may appear.
        assertFalse(item.contains("TABLE_ID"));
        assertFalse(item.contains("import java.util.Date;"));
        assertTrue(item.contains("\tpublic static final String TABLE_NAME = \"item\";\n\n"
                + "\tpublic static final String COLUMN_ID = \"_id\";\n"
                + "\tpublic static final String COLUMN_OWNER_ID = \"owner_id\";\n"
                + "\tpublic static final String COLUMN_PRICE = \"price\";\n"
                + "\tpublic static final String COLUMN_WEIGHT = \"weight\";\n"));
        // A foreign-key field is mapped to Integer through getInt, the same as integer.
        assertTrue(item.contains("\tpublic Integer getOwnerId() {\n\t\treturn getInt(COLUMN_OWNER_ID);\n"));
        assertTrue(item.contains("\tpublic Double getPrice() {\n\t\treturn getDouble(COLUMN_PRICE);\n"));
        assertTrue(item.contains("\tpublic Float getWeight() {\n\t\treturn getFloat(COLUMN_WEIGHT);\n"));
    }

    @Test
    public void unknownFieldTypeIsReported() throws IOException {
        File root = project("<table name=\"item\"><field type=\"blob\" name=\"photo\"/></table>\n");
        PrintStream out = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        // Autoflush makes sure everything main prints reaches the buffer. The finally block
        // restores the real stream even if main throws.
        System.setOut(new PrintStream(captured, true));
        try {
            EntityCreator.main(new String[] {root.getPath() + "/"});
        } finally {
            System.setOut(out);
        }
        // The message must match main's output exactly, including its spelling.
        assertTrue(captured.toString().contains("Type: blob not found while generting the java file"));
    }

    @Test
    public void noArgumentOrMissingTablesXmlIsLoggedAndWritesNothing() throws IOException {
        final List<LogRecord> records = new ArrayList<LogRecord>();
        // Collects each record published to the logger main uses, so the test can check what was
        // thrown.
        Logger logger = Logger.getLogger("EntityCreator");
        Handler handler = new Handler() {
            @Override
            public void publish(LogRecord record) {
                records.add(record);
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        };
        logger.addHandler(handler);
        File root = temp.newFolder("empty");
        try {
            // Calling with no argument should log an IllegalArgumentException. A folder without
            // tables.xml should log an IOException, giving two records in this order.
            EntityCreator.main(new String[0]);
            EntityCreator.main(new String[] {root.getPath()});
        } finally {
            logger.removeHandler(handler);
        }
        assertEquals(2, records.size());
        assertTrue(records.get(0).getThrown() instanceof IllegalArgumentException);
        assertTrue(records.get(1).getThrown() instanceof IOException);
        // An empty folder proves main created nothing, not even the src directory.
        assertEquals(0, root.list().length);
    }
}
