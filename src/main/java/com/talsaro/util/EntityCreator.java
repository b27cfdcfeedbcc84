/*
 * Reads res/xml/tables.xml under the project path given as the first argument, and writes one Java
 * source file per table element into src/com/android/talsaro/entity/. main builds a TableData for
 * each table, holding its name, an optional numeric id and a FieldData for each field descendant,
 * then calls createJavaFile. That call writes the package, the imports, the column constants, four
 * constructors and a getter/setter pair per field. The output directory is a static field set by
 * main, so the writers depend on main having set it first. Any exception ends the whole run and is
 * logged.
 */
package com.talsaro.util;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class EntityCreator {

    /**
     * Package declared in every generated file; it has to agree with the folder in DEFAULT_DIR,
     * which main builds separately.
     */
    private static String PACKAGE_NAME = "com.android.talsaro.entity";
    /**
     * Both paths stay null until main assigns them, and the file writers in TableData read
     * DEFAULT_DIR.
     */
    private static String DEFAULT_DIR;
    private static String PROJECT_PATH;

    public static void main(String[] args) {

    	try {

    		// A null or empty argument array is rejected before any path is built.
    		if (args==null || args.length==0) {

    			throw new IllegalArgumentException(
    					"You must declare at least the first parameter with the path of a project that use the TalsaRo library");
			}

    		PROJECT_PATH = args[0];
    		// The trailing slash lets the plain concatenations below form paths, e.g. "proj"
    		// becomes "proj/" and the input is read from "proj/res/xml/tables.xml".
    		if (!PROJECT_PATH.endsWith("/")) {

    			PROJECT_PATH += "/";
    		}

    		DEFAULT_DIR = PROJECT_PATH+"src/com/android/talsaro/entity/";
    		
    		File fXmlFile = new File(PROJECT_PATH + "res/xml/tables.xml");
	    	DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
	    	// do not resolve external entities or DTDs
	    	dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
	    	dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	    	dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
	    	DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
	    	Document doc = dBuilder.parse(fXmlFile);
	 
	    	//optional, but recommended
	    	doc.getDocumentElement().normalize();
	    	// Table elements are matched at any depth and visited in document order, so files are
	    	// generated in that order.
	    	NodeList nList = doc.getElementsByTagName("table");
	    	for (int temp = 0; temp < nList.getLength(); temp++) {
	 
	    		Node nNode = nList.item(temp);
				if (nNode.getNodeType() == Node.ELEMENT_NODE) {

					Element eElement = (Element) nNode;
					TableData tableData = new TableData(eElement.getAttribute("name"));
					// A table without an id keeps tableID at 0, and writeStaticFields then omits
					// TABLE_ID. A non-numeric id makes parseInt throw, and the outer catch stops
					// the run there.
					if (eElement.getAttribute("id").length() > 0) {

						tableData.setTableID(Integer.parseInt(eElement.getAttribute("id")));
					}

					// Field elements are matched at any depth under this table, not only direct
					// children.
					NodeList field_list = eElement.getElementsByTagName("field");

					for (int index = 0; index < field_list.getLength(); index++) {

						// The loop reuses eElement for each field; the table element is not read
						// again once field_list has been taken.
						eElement = (Element) field_list.item(index);
						if (eElement == null || eElement.getNodeType() != Node.ELEMENT_NODE) {
							
							continue;
						}

						tableData.addNewField(	eElement.getAttribute("type"),
												eElement.getAttribute("name"));
					}

					// Each table's file is written and flushed before the next table is read.
					tableData.createJavaFile();
				}
			}
    	} catch (Exception e) {

    		Logger.getLogger("EntityCreator").log(Level.SEVERE, "", e);
    	}
    }

    /**
     * Maps an XML column type to the accessor name used in a generated getter. foreign-key maps to
     * getInt, the same as integer. The listed types match ignoring case, but the date test is a
     * case-sensitive substring match, so "datetime" gives getDate. An unknown type prints a
     * warning and returns a message string instead of a name.
     */
    private static String getGetName (String type) {

    	if("text".equalsIgnoreCase(type)){

    		return "getString";
    	} else if("integer".equalsIgnoreCase(type)){

    		return "getInt";
    	} else if("double".equalsIgnoreCase(type)){

    		return "getDouble";
    	} else if("float".equalsIgnoreCase(type)){

    		return "getFloat";
    	} else if("foreign-key".equalsIgnoreCase(type)){

    		return "getInt";
    	} else if (type.contains("date")) {

    		return "getDate";
    	} else {
    		
    		System.out.println("Type: " + type + " not found while generting the java file");
    		return "Type: " + type + " not found";
    	}
    }
    
    /**
     * Same branch order as getGetName, so the two mappings must change together; e.g.
     * "foreign-key" yields Integer here and getInt there.
     */
    private static String getTypeString (String type) {

    	if("text".equalsIgnoreCase(type)){

    		return "String";
    	} else if("integer".equalsIgnoreCase(type)){

    		return "Integer";
    	} else if("double".equalsIgnoreCase(type)){

    		return "Double";
    	} else if("float".equalsIgnoreCase(type)){

    		return "Float";
    	} else if("foreign-key".equalsIgnoreCase(type)){

    		return "Integer";
    	} else if (type.contains("date")) {

    		return "Date";
    	} else {
    		
    		System.out.println("Type: " + type + " not found while generting the java file");
    		return "Type: " + type + " not found";
    	}
    }

    private static class TableData {

        private final String tableName;
        private final String className;
        private final List<FieldData> fields;

        /**
         * Stays 0 unless main finds an id attribute.
         */
        private int tableID;

        public TableData(String tableName) {
            this.tableName = tableName;
            // The class name comes from the table name, e.g. "user_address" gives "UserAddress".
            this.className = makeUpName(tableName);
            this.fields = new ArrayList<FieldData>();
        }

        public int getTableID() {

			return tableID;
		}

		public void setTableID(int tableID) {

			this.tableID = tableID;
		}

		/**
		 * The Date import is added only when some field type contains "date". No newline follows
		 * the Entity import, because createJavaFile adds the blank line itself.
		 */
		private void writeImports(BufferedWriter bufferWriter) throws IOException {

            bufferWriter.write("import android.database.Cursor;");

            bufferWriter.newLine();
            if(hasDateField()){

            	bufferWriter.write("import java.util.Date;");

            	bufferWriter.newLine();
            }

            bufferWriter.write("import com.android.talsaro.Entity;");
        }

        private BufferedWriter initJavaFile() throws IOException {

            // mkdirs creates the entity folder on first use. The FileWriter below truncates any
            // existing file of the same name, so rerunning regenerates the file.
            File javaClass = new File(DEFAULT_DIR + className + ".java");
            javaClass.getParentFile().mkdirs();
            javaClass.createNewFile();

            FileWriter fileWriter = new FileWriter(DEFAULT_DIR + className + ".java");
            BufferedWriter bufferWriter = new BufferedWriter(fileWriter);

            bufferWriter.write("package " + PACKAGE_NAME + ";");
            bufferWriter.newLine();
            bufferWriter.newLine();

            return bufferWriter;
        }

        private void writeStaticFields(BufferedWriter bufferWriter) throws IOException {

        	bufferWriter.write("	public static final String TABLE_NAME = \"" + tableName + "\";");
        	bufferWriter.newLine();
        	
        	if(getTableID() > 0) {
        		
	            bufferWriter.write("	public static final int TABLE_ID = " + getTableID() + ";");
	            bufferWriter.newLine();
			}

        	bufferWriter.newLine();
        	bufferWriter.write("	public static final String COLUMN_ID = \"_id\";");
            // Sorting reorders the shared fields list in place, so the getters and setters written
            // afterwards follow the same alphabetical order as the constants.
            Collections.sort(fields);
            for(FieldData fieldData:fields) {

                bufferWriter.newLine();
                // createStaticFieldName also stores staticFieldName on each field.
                // writeSetterAndGetter reads it, so this loop must run before the accessors are
                // written.
                bufferWriter.write(fieldData.createStaticFieldName());
            }

            bufferWriter.newLine();
            bufferWriter.newLine();
        }

        private void writeConstructors(BufferedWriter bufferWriter) throws IOException {

            // Each generated constructor hands TABLE_NAME to the Entity superclass, along with a
            // cursor, an id widened to long, an XML string, or nothing.
            bufferWriter.write("	public "+className+"(Cursor c) {");
            bufferWriter.newLine();
            bufferWriter.write("		super(TABLE_NAME, c);");
            bufferWriter.newLine();
            bufferWriter.write("	}");
            bufferWriter.newLine();
            bufferWriter.newLine();
            bufferWriter.write("	public "+className+"(int id) {");
            bufferWriter.newLine();
            bufferWriter.write("		super(TABLE_NAME, (long)id);");
            bufferWriter.newLine();
            bufferWriter.write("	}");
            bufferWriter.newLine();
            bufferWriter.newLine();
            bufferWriter.write("	public "+className+"(String xml) {");
            bufferWriter.newLine();
            bufferWriter.write("		super(TABLE_NAME, xml);");
            bufferWriter.newLine();
            bufferWriter.write("	}");
            bufferWriter.newLine();
            bufferWriter.newLine();
            bufferWriter.write("	public "+className+"() {");
            bufferWriter.newLine();
            bufferWriter.write("		super(TABLE_NAME);");
            bufferWriter.newLine();
            bufferWriter.write("	}");
            bufferWriter.newLine();
            bufferWriter.newLine();
        }

        public void writeSetterAndGetters(BufferedWriter bufferWriter) throws IOException {

            for(FieldData fieldData:fields) {

                fieldData.writeSetterAndGetter(bufferWriter);
            }
        }

        /**
         * The call order sets the layout of the generated file and meets the rule that static
         * fields are written before the accessors. The writer is returned after a flush.
         */
        public BufferedWriter createJavaFile() throws IOException {

            BufferedWriter bufferWriter = initJavaFile();
            writeImports(bufferWriter);

            bufferWriter.newLine();
            bufferWriter.newLine();

            bufferWriter.write("public class " + className + " extends Entity{");
            bufferWriter.newLine();
            bufferWriter.newLine();

            writeStaticFields(bufferWriter);
            writeConstructors(bufferWriter);
            writeSetterAndGetters(bufferWriter);

            bufferWriter.write("}");
            bufferWriter.flush();

            return bufferWriter;
        }

        /**
         * Uses the same case-sensitive "date" substring test as the type mappers, so the Date
         * import appears exactly when a getDate getter will be generated.
         */
        public boolean hasDateField (){

        	Iterator<FieldData> iterator = fields.iterator();
        	while (iterator.hasNext()) {

        		if(iterator.next().getType().contains("date")){

        			return true;
        		}
            }

        	return false;
        }

        public void addNewField (String type, String name){

        	fields.add(new FieldData(type, name));
        }
    }

    /**
     * One column of a table, ordered by name so the constants and accessors come out
     * alphabetically.
     */
    private static class FieldData implements Comparable<FieldData>{

        private final String type;
        private final String name;

        public String getType() {

			return type;
		}

		public String getName() {

			return name;
		}

		public FieldData(String type, String name) {
            this.type = type;
            this.name = name;
        }

        /**
         * Null until createStaticFieldName runs.
         */
        private String staticFieldName;
        public String createStaticFieldName() {
            // e.g. name "birth_date" gives "COLUMN_BIRTH_DATE" with the value "birth_date".
            staticFieldName = "COLUMN_" + getName().toUpperCase();
            return "	public static final String " + staticFieldName + " = \"" + getName() + "\";";
        }

        @Override
        public int compareTo(FieldData o) {
            if(getName()==null){
                return -1;
            }
            // String comparison is case-sensitive, so uppercase names sort before lowercase ones.
            return getName().compareTo(o.getName());
        }

    	/**
    	 * e.g. type "integer", name "user_id" writes "public Integer getUserId() { return
    	 * getInt(COLUMN_USER_ID); }" and "public void setUserId(Integer user_id) {
    	 * setValue(COLUMN_USER_ID, user_id); }". The raw column name is used as the parameter
    	 * name.
    	 */
    	public void writeSetterAndGetter(BufferedWriter bufferWriter) throws IOException {

    		String methodName = makeUpName(getName());
    		String typeString = getTypeString(type);

			StringBuilder input = new StringBuilder("	public ");
			input.append(typeString);
			input.append(" get");
			input.append(methodName);
			input.append("() {");

    		bufferWriter.write(input.toString());
    		bufferWriter.newLine();

			StringBuilder returnStatement = new StringBuilder("		return ");
			returnStatement.append(getGetName(type));
			returnStatement.append("(");
			returnStatement.append(staticFieldName);
			returnStatement.append(");");

    		bufferWriter.write(returnStatement.toString());
    		bufferWriter.newLine();
    		bufferWriter.append("	}");

			StringBuilder setterInput = new StringBuilder("	public void ");
			setterInput.append("set");
			setterInput.append(methodName);
			setterInput.append("(");
			setterInput.append(typeString);
			setterInput.append(" ");
			setterInput.append(getName());
			setterInput.append(") {");

    		bufferWriter.newLine();
    		bufferWriter.newLine();
    		bufferWriter.write(setterInput.toString());
    		bufferWriter.newLine();

			StringBuilder setStatement = new StringBuilder("		setValue(");
			setStatement.append(staticFieldName);
			setStatement.append(", ");
			setStatement.append(getName());
			setStatement.append(");");

    		bufferWriter.write(setStatement.toString());
    		bufferWriter.newLine();
    		bufferWriter.append("	}");
    		bufferWriter.newLine();
    		bufferWriter.newLine();
    	}
    }

    private static String makeUpName(String original) {
        // An empty name is returned unchanged, because substring(0, 1) below would throw on it.
        if(original.length()==0){
            return original;
        }
        StringBuilder name = new StringBuilder();
        // Each underscore-separated part gets its first letter uppercased and is joined without
        // separators, e.g. "order_item" gives "OrderItem". An empty middle part, as in "a__b",
        // makes substring throw.
        String[] strings = original.split("_");
        for(String string:strings) {
            name.append(string.substring(0, 1).toUpperCase() + string.substring(1));
        }
        return name.toString();
    }
}
