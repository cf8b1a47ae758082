package com.fenlario.xml_xig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import org.apache.xmlbeans.XmlObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3.x2001.xmlSchema.ComplexType;
import org.w3.x2001.xmlSchema.Element;
import org.w3.x2001.xmlSchema.LocalElement;
import org.w3.x2001.xmlSchema.RestrictionDocument;
import org.w3.x2001.xmlSchema.SchemaDocument;

public class XIGTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private String xsd;
    private String xigFile;

    @Before
    public void copyExample() throws Exception {
        for (String name : new String[]{"po.xsd", "po.xig"}) {
            Files.copy(new File("examples", name).toPath(), new File(tmp.getRoot(), name).toPath());
        }
        xsd = new File(tmp.getRoot(), "po.xsd").getPath();
        xigFile = new File(tmp.getRoot(), "po.xig").getPath();
    }

    private String read(String suffix) throws Exception {
        return new String(Files.readAllBytes(new File(xsd + suffix).toPath()), "UTF-8");
    }

    private static int count(String text, String part) {
        return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
    }

    private String stdout(Runnable job) {
        PrintStream saved = System.out;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        System.setOut(new PrintStream(bytes));
        try {
            job.run();
        } finally {
            System.setOut(saved);
        }
        return bytes.toString();
    }

    @Test
    public void mainWithFewerThanThreeArgumentsPrintsUsageOnly() throws Exception {
        String printed = stdout(() -> {
            try {
                XIG.main(new String[]{xsd, "purchase-order"});
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        assertTrue(printed.startsWith("XIG usage: java -jar xig.jar"));
        assertFalse(new File(xsd + ".xig").exists());
        assertFalse(new File(xsd + ".xml").exists());
    }

    @Test
    public void mainWritesTemplateAndInstancesFromXigFile() throws Exception {
        XIG.main(new String[]{xsd, "purchase-order", xigFile});
        String template = read(".xig");
        assertTrue(template.contains("<description>${xs:string}</description>"));
        assertTrue(template.contains("<priority>${xs:string,enumeration=low|normal|high}</priority>"));
        assertTrue(template.contains("<zip>${xs:string,pattern=[0-9]{5}}</zip>"));
        assertTrue(template.contains("<street po-box=\"${xs:boolean}\">"));
        assertTrue(template.contains("<xig:choice min='1' max='unbounded'>"));
        assertTrue(template.contains("<note xig:min='0' xig:max='unbounded'>"));
        assertTrue(template.contains("<purchase-order xig:recurse='/purchase-order/attachments/attachment'/>"));
        assertTrue(template.contains("<loop count='10'>"));
        // The xig prefix of the template's names is declared.
        XmlObject.Factory.parse(template);

        String xml = read(".xml");
        assertEquals(3, count(xml, "<purchase-order>"));
        assertTrue(xml.contains("<description>Order 3</description>"));
        assertTrue(xml.contains("<number>1002</number>"));
        assertTrue(xml.contains("<street po-box=\"false\">1234 Main Street</street>"));
        assertTrue(xml.contains("<terms type=\"fixed-bid\">"));
        assertTrue(xml.contains("<note>Note 2 of order 3</note>"));
        // Enumeration values in turn, one per document.
        assertTrue(xml.indexOf("<priority>low") < xml.indexOf("<priority>normal"));
        assertTrue(xml.indexOf("<priority>normal") < xml.indexOf("<priority>high"));
        // Two attachments or documents per order, chosen at random.
        assertEquals(6, count(xml, "<attachment>") + count(xml, "<document>"));
        // Every value of a <parameters> element stays an alternative.
        assertEquals(3, count(xml, "<payment>Net 15 Days</payment>") + count(xml, "<payment>Net 30 Days</payment>"));
        XIG xig = new XIG();
        xig.loadXSDFile(xsd, "purchase-order", xigFile);
        assertEquals(Arrays.asList("Net 15 Days", "Net 30 Days"),
                Arrays.asList((String[])xig.parameters.get("//terms/payment")));
    }

    @Test
    public void mainFollowsOtherFormsOfSchemaAndXigFile() throws Exception {
        Files.write(new File(xsd).toPath(), ("<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema'>"
                + "<xs:element name='order'><xs:complexType><xs:sequence>"
                + "<xs:element name='items'><xs:annotation><xs:documentation>Items</xs:documentation></xs:annotation>"
                + "<xs:complexType><xs:sequence><xs:element name='group'><xs:complexType><xs:sequence>"
                + "<xs:element name='item' type='xs:string'/></xs:sequence></xs:complexType></xs:element>"
                + "</xs:sequence></xs:complexType></xs:element>"
                + "<xs:element name='code'><xs:simpleType><xs:restriction base='xs:string'><xs:maxLength value='5'/>"
                + "</xs:restriction></xs:simpleType></xs:element>"
                + "<xs:element name='customer' type='Customer'/><xs:element name='box' type='Box'/>"
                + "<xs:element name='pick'><xs:complexType><xs:choice><xs:element ref='tag'/></xs:choice>"
                + "</xs:complexType></xs:element></xs:sequence><xs:attribute ref='lang'/></xs:complexType></xs:element>"
                + "<xs:element name='tag' type='xs:string'/><xs:attribute name='lang' type='xs:string'/>"
                + "<xs:complexType name='Person'><xs:sequence><xs:element name='name' type='xs:string'/></xs:sequence>"
                + "<xs:attribute name='id' type='xs:integer'/></xs:complexType>"
                + "<xs:complexType name='Customer'><xs:complexContent><xs:extension base='Person'><xs:sequence>"
                + "<xs:element name='email' type='xs:string'/></xs:sequence><xs:attribute name='vip' type='xs:boolean'/>"
                + "</xs:extension></xs:complexContent></xs:complexType>"
                + "<xs:complexType name='Box'><xs:all><xs:element name='width' type='xs:integer'/></xs:all>"
                + "<xs:attribute name='label'/></xs:complexType></xs:schema>").getBytes("UTF-8"));
        Files.write(new File(xigFile).toPath(), ("<xig:generate xmlns:xig='http://zalraTor.sourceforge.net'><loop count='1'>"
                + "<parameter name='//item' value='An item'/><parameter name='//code' value='C1'/>"
                + "<parameter name='//order@lang' value='en'/><parameter name='//box@label' value='Fragile'/>"
                + "<parameter name='//tag' value='Tag ${string}'/>"
                + "<parameters name='string'><value>text</value></parameters>"
                + "<parameters name='pick/$instances'><value>2</value></parameters>"
                + "</loop></xig:generate>").getBytes("UTF-8"));
        XIG.main(new String[]{xsd, "order", xigFile});
        assertTrue(read(".xig").contains("<box label=\"${any}\">"));
        String xml = read(".xml");
        assertTrue(xml.contains("<order lang=\"en\">"));
        assertTrue(xml.contains("<item>An item</item>"));
        assertTrue(xml.contains("<code>C1</code>"));
        assertTrue(xml.contains("<customer id=\"?{integer}\" vip=\"?{boolean}\">"));
        assertTrue(xml.contains("<name>text</name>"));
        assertTrue(xml.contains("<email>text</email>"));
        assertTrue(xml.contains("<box label=\"Fragile\">"));
        assertTrue(xml.contains("<width>?{integer}</width>"));
        assertEquals(2, count(xml, "<tag>Tag text</tag>"));
        assertFalse(xml.contains("${unknown}"));
    }

    @Test
    public void allWritesEveryTopLevelElement() throws Exception {
        XIG.main(new String[]{xsd, "$all", xigFile});
        String template = read(".xig");
        String xml = read(".xml");
        for (String text : new String[]{template, xml}) {
            assertTrue(text.startsWith("<xml>"));
            assertTrue(text.trim().endsWith("</xml>"));
            assertTrue(text.contains("  <!-- purchase-order -->"));
            assertTrue(text.contains("  <!-- address -->"));
        }
        assertTrue(template.contains("<xig:template document='address'"));
        assertEquals(3, count(xml, "<purchase-order>"));
        // 3 documents of address itself, and one in each purchase order.
        assertEquals(6, count(xml, "<address>"));
    }

    @Test
    public void missingXigFileGivesOneInstanceFromTheSchemaAlone() throws Exception {
        XIG.main(new String[]{xsd, "purchase-order", new File(tmp.getRoot(), "none.xig").getPath()});
        String xml = read(".xml");
        assertEquals(1, count(xml, "<purchase-order>"));
        assertTrue(xml.contains("<description>?{string}</description>"));
        assertTrue(xml.contains("<street po-box=\"?{boolean}\">?{string}</street>"));
        assertTrue(xml.contains("<priority>low</priority>"));
    }

    @Test
    public void instantiateWritesSampleInstances() throws Exception {
        XIG xig = new XIG();
        xig.loadXSDFile(xsd, "purchase-order", xigFile);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd-HH:mm");
        String before = df.format(new Date());
        xig.instantiate(xsd, (Element)xig.elementsMap.get("purchase-order"), new PrintStream(bytes), 2);
        String after = df.format(new Date());
        String xml = bytes.toString();
        assertEquals(2, count(xml, "<purchase-order>"));
        assertTrue(xml.contains("<description>Description of purchase order 1</description>"));
        assertTrue(xml.contains("<street po-box=\"true\">1234 Main Street</street>"));
        assertTrue(xml.contains("<date>" + before + "</date>") || xml.contains("<date>" + after + "</date>"));
        assertEquals(8, count(xml, "<attachment>") + count(xml, "<document>"));
        assertEquals(6, count(xml, "<note>"));
        assertTrue(xml.contains("<note>This is Note 2 and another variable 12345.</note>"));
    }

    @Test
    public void runTypeSystemPrintsTheXigDocumentType() throws Exception {
        String printed = stdout(() -> {
            try {
                new XIG().runTypeSystem();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        assertTrue(printed.contains("generate@http://zalraTor.sourceforge.net"));
        assertTrue(printed.contains("GenerateDocument: <generate xmlns=\"http://zalraTor.sourceforge.net\"/>"));
    }

    @Test
    public void parameterTriesDescendantKeysThenAbsoluteThenTypeName() {
        XIG xig = new XIG();
        xig.xpath = "/a/b/c@d";
        xig.parameters.put("//c@d", "near");
        xig.parameters.put("//b/c@d", "far");
        xig.parameters.put("/a/b/c@d", "absolute");
        xig.parameters.put("t", "type");
        String[] expected = {"near", "far", "absolute", "type", "?{t}"};
        String[] keys = {"//c@d", "//b/c@d", "/a/b/c@d", "t", null};
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i], xig.parameter("@t"));
            xig.parameters.remove(keys[i]);
        }
    }

    @Test
    public void translateReplacesVariables() {
        XIG xig = new XIG();
        xig.parameters.put("x", "X");
        xig.parameters.put("y", "${x}");
        assertEquals("a X b ${x} c null.", xig.translate("a ${x} b ${y} c ${z}."));
    }

    private static SchemaDocument.Schema schema(String body) throws Exception {
        return ((SchemaDocument)XmlObject.Factory.parse(
                "<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema'>" + body + "</xs:schema>")).getSchema();
    }

    @Test
    public void decodeRestrictionsListsFacetsOrHandsOutValues() throws Exception {
        SchemaDocument.Schema schema = schema(
                "<xs:simpleType name='e'><xs:restriction base='xs:string'><xs:enumeration value='a'/>"
                + "<xs:enumeration value='b'/><xs:maxLength value='1'/></xs:restriction></xs:simpleType>"
                + "<xs:simpleType name='p'><xs:restriction base='xs:integer'><xs:totalDigits value='3'/>"
                + "</xs:restriction></xs:simpleType>");
        RestrictionDocument.Restriction e = schema.getSimpleTypeArray(0).getRestriction();
        RestrictionDocument.Restriction p = schema.getSimpleTypeArray(1).getRestriction();
        XIG xig = new XIG();
        assertEquals("xs:string,enumeration=a|b,maxLength=1", xig.decodeRestrictions(e));
        assertEquals("xs:integer,totalDigits=3", xig.decodeRestrictions(p));
        xig.instantiating = true;
        xig.parameters.put("integer", "42");
        assertEquals("a", xig.decodeRestrictions(e));
        assertEquals("b", xig.decodeRestrictions(e));
        assertEquals("a", xig.decodeRestrictions(e));
        assertEquals("42", xig.decodeRestrictions(p));
    }

    @Test
    public void getRepeatFollowsMinAndMaxOccurs() throws Exception {
        SchemaDocument.Schema schema = schema("<xs:complexType name='t'><xs:sequence>"
                + "<xs:element name='one'/><xs:element name='two' maxOccurs='2'/>"
                + "<xs:element name='three' maxOccurs='3'/><xs:element name='many' maxOccurs='unbounded'/>"
                + "<xs:element name='optional' minOccurs='0'/></xs:sequence></xs:complexType>");
        ComplexType type = schema.getComplexTypeArray(0);
        LocalElement[] elements = type.getSequence().getElementArray();
        XIG xig = new XIG();
        boolean[] expected = {false, false, true, true, true};
        for (int i = 0; i < elements.length; i++) {
            assertEquals(elements[i].getName(), expected[i], xig.getRepeat(elements[i]));
        }
        assertFalse(xig.getRepeat((Element)null));
    }
}
