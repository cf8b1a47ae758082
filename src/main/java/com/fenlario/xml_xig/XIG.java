/*
 * Reads an XML Schema file, indexes its top-level elements and named types, and walks an element's
 * declaration twice: first to write a template whose values are ${xs:type} or facet placeholders,
 * then, with the instantiating flag set, to write instance XML whose values come from a parameter
 * table. Both passes run through the same recursive generate overloads, which branch on
 * instantiating and track the current location in xpath and xpathStack through push() and pop().
 * Values are found by parameter(), which tries path-suffix keys such as "//b/c", then the absolute
 * path, then the bare type name; pick() and translate() then resolve random list choices and
 * ${var} references. In instances, occurrence counts come from "name/$instances" parameters, and
 * each repeat writes "name/$index" and "name/$instance" so that later values can refer to them. A
 * separate method exercises a compiled type system by reflection.
 */
package com.fenlario.xml_xig;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.math.BigInteger;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.Stack;

import javax.xml.namespace.QName;

import net.sourceforge.zalraTor.GenerateDocument;
import net.sourceforge.zalraTor.LoopType;
import net.sourceforge.zalraTor.ParameterType;
import net.sourceforge.zalraTor.ParametersType;

import org.apache.xmlbeans.SchemaProperty;
import org.apache.xmlbeans.SchemaType;
import org.apache.xmlbeans.SchemaTypeSystem;
import org.apache.xmlbeans.XmlCursor;
import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlObject;
import org.w3.x2001.xmlSchema.AnnotationDocument;
import org.w3.x2001.xmlSchema.Attribute;
import org.w3.x2001.xmlSchema.ComplexContentDocument;
import org.w3.x2001.xmlSchema.ComplexType;
import org.w3.x2001.xmlSchema.Element;
import org.w3.x2001.xmlSchema.ExplicitGroup;
import org.w3.x2001.xmlSchema.ExtensionType;
import org.w3.x2001.xmlSchema.Facet;
import org.w3.x2001.xmlSchema.LocalElement;
import org.w3.x2001.xmlSchema.RestrictionDocument;
import org.w3.x2001.xmlSchema.SchemaDocument;
import org.w3.x2001.xmlSchema.SimpleContentDocument;
import org.w3.x2001.xmlSchema.SimpleType;
import org.w3.x2001.xmlSchema.TopLevelComplexType;
import org.w3.x2001.xmlSchema.TopLevelElement;
import org.w3.x2001.xmlSchema.TopLevelSimpleType;

import schema.system.s2622505EAEFC07F8E9EE217E94036504.TypeSystemHolder;

/**
 * XIG: XML Instance Generator.
 * Use XIG as a command line tool, to generate a template and XML instance
 * information from a schema.
 * The arguments are:
 * 
 * <ol>
 * <li>The name of the schema file "schema.xsd"
 * <li>The top-level element you wish to generate, or "$all" for every top-level element
 * <li>The xig file used to guide the instantiation "xig-file.xig"
 * </ol>
 * 
 * XIG writes the template to schema.xsd.xig and the instances to schema.xsd.xml.
 * Values in the instances are taken from the parameters of the xig file; data
 * variables like ${my-var} in parameter values are resolved from the same table.
 * <br>
 */
public class XIG {

    /**
     * The text form of maxOccurs when it is not a number; otherwise getMaxOccurs() gives a
     * BigInteger, so this is compared before any cast.
     */
    public static final String FACET_UNBOUNDED = "unbounded";

    /**
     * Top-level element declarations keyed by their name attribute; used to resolve ref= targets
     * and to find the root by name during instantiation.
     */
    protected Map elementsMap = new HashMap();
    /**
     * Named top-level complex and simple types keyed by name; used for type= lookups and extension
     * bases.
     */
    protected Map typesMap = new HashMap();
    /**
     * Keys are path keys ("//street", "/purchase-order/number"), type names ("string") and loop
     * counters ("note/$instances", "note/$index"). Values are a String or a String[] from which
     * one entry is picked at random. The loops write counters into it while output is produced, so
     * it carries state between calls.
     */
    protected Map parameters = new HashMap();
    /**
     * Maps a restriction object to the index of the next facet value to use, so that successive
     * instances cycle through enumeration values.
     */
    protected Map restrictionMap = new HashMap();
    /**
     * Switches every generate overload between template output (false) and instance output (true).
     */
    protected boolean instantiating = false;

    /**
     * Unseeded, so list picks and choice branches differ from run to run.
     */
    protected Random random = new Random();

    /**
     * Current path from the root, such as "/purchase-order/address/street@po-box"; parameter()
     * splits it to build lookup keys.
     */
    protected String xpath = "";
    /**
     * Earlier values of xpath, one per successful push(); pop() restores the top one.
     */
    protected Stack xpathStack = new Stack();


    /**
     * Fewer than three arguments prints the usage line and returns without writing any file.
     */
    public static void main(String[] args) throws Exception {
        if (args.length < 3) {
            System.out.println("XIG usage: java -jar xig.jar [schema.xsd] [root-element] [xig-file.xig]");
            return;
        }
        XIG xig = new XIG();
        xig.loadXSDFile(args[0], args[1], args[2]);
    }

    /**
     * Both maps must be filled before any generate call, because refs and type names resolve only
     * through them. The template goes to file + ".xig" and the instances to file + ".xml", each
     * stream opened and closed in turn.
     */
    public void loadXSDFile(String file, String root, String xig) throws XmlException, IOException {

        // The cast needs the file's root element to be xs:schema.
        SchemaDocument sdoc = (SchemaDocument)
                XmlObject.Factory.parse(new File(file));
        SchemaDocument.Schema schema = sdoc.getSchema();
        TopLevelElement[] elements = schema.getElementArray();
        TopLevelComplexType[] types = schema.getComplexTypeArray();
        TopLevelSimpleType[] simple = schema.getSimpleTypeArray();
        for (int i = 0; i < elements.length; i++) {
            elementsMap.put(elements[i].getName(), elements[i]);
        }
        for (int i = 0; i < types.length; i++) {
            typesMap.put(types[i].getName(), types[i]);
        }
        // Simple types are put after complex types, so a simple type that shares a name with a
        // complex type replaces it in the map.
        for (int i = 0; i < simple.length; i++) {
            typesMap.put(simple[i].getName(), simple[i]);
        }
        String outfile = (file + ".xig");
        PrintStream out = new PrintStream(new FileOutputStream(outfile));
        System.out.println("XIG: Generating Template " + outfile + "...");

        TopLevelElement rootElement = null;
        // In "$all" mode the templates share one <xml> root, so the file has a single root
        // element.
        if (root.equals("$all")) {
            out.println("<xml>");
        }
        // A named root stops the loop at its first match, and elements before it write nothing.
        // With "$all" no name matches, so every element gets its own xig:template block.
        for (int i = 0; i < elements.length; i++) {
            if (elements[i].getName().equals(root)) {
                rootElement = elements[i];
                break;
            } else {
                if (root.equals("$all")) {
                    out.println("  <!-- " + elements[i].getName() + " -->");
                    generate(file, elements[i], out, "  ");
                    out.println();
                }
            }
        }
        if (root.equals("$all")) {
            out.println("</xml>");
        }
        // A root name that is not declared leaves rootElement null, so no template is written for
        // it.
        if (rootElement != null) {
            generate(file, rootElement, out);
        }

        out.close();
        outfile = (file + ".xml");
        System.out.println("XIG: Instantiating " + outfile + "...");
        out = new PrintStream(new FileOutputStream(outfile));

        // Now process the template, and instantiate instances.
        if (root.equals("$all")) {
            out.println("<xml>");
            for (int i = 0; i < elements.length; i++) {
                out.println("  <!-- " + elements[i].getName() + " -->");
                instantiate(xig, elements[i].getName(), out, "  ");
                out.println();
            }
            out.println("</xml>");
        } else {
            instantiate(xig, root, out, "");
        }
        out.close();
    }

    /**
     * Writes one attribute inside an open tag: in the template the value is ${xs:type} or a facet
     * summary, and in instances it is the value found for the attribute's path.
     */
    public void generate(Attribute attr, PrintStream out) {
        // "@" appends to the xpath without a slash, so the last path part reads like
        // "street@po-box" and matches keys such as "//street@po-box".
        // An attribute declared by reference takes the referenced name.
        String name = attr.getName() != null ? attr.getName() : attr.getRef().getLocalPart();
        push("@" + name);
        // Example: an attribute po-box of type xs:boolean gives po-box="${xs:boolean}" in the
        // template.
        QName type = attr.getType();
        String data = "any";
        if (type != null) {
            data = type.getLocalPart();
            if (instantiating) {
                // The "@" prefix reaches parameter(), which strips it for the type-name fallback,
                // so an xs:string attribute with no path match falls back to the "string" key.
                data = parameter("@" + data);
            } else {
                data = "xs:" + data;
            }
        } else if (attr.getSimpleType() != null) {
            SimpleType simple = attr.getSimpleType();
            RestrictionDocument.Restriction restriction = simple.getRestriction();
            // decodeRestrictions gives the facet summary in the template and a chosen value in
            // instances.
            data = decodeRestrictions(restriction);
        } else if (instantiating) {
            // Neither a type nor an inline simple type: the value is looked up as for type "any".
            data = parameter("@" + data);
        }
        if (!instantiating) {
            out.print(" " + name + "=\"${" + data + "}\"");
        } else {
            out.print(" " + name + "=\"" + data + "\"");
        }
        pop();
    }

    /**
     * Search through the xpath for a parameter match.
     */
    protected String parameter(String type) {
        // Trace for "/purchase-order/address/street": the split gives ["", "purchase-order",
        // "address", "street"]. Keys are then tried from the shortest suffix up: "//street",
        // "//address/street", "//purchase-order/address/street", and finally the absolute
        // "/purchase-order/address/street". The first key that matches wins, so "//street" takes
        // precedence over a longer path key.
        String[] path = xpath.split("/");
        String key = "";
        for (int i = path.length - 1; i >= 0; i--) {
          // Look in the map using the descendant search key "//b/c",
          // and once the whole path is built, the absolute key "/a/b/c"
            if (key.length() > 0) {
                // Adds the separator before the next part is prepended.
                key = "/" + key;
            }
            key = path[i] + key;
            // A missing entry makes pick() return null, so the loop goes on to a longer suffix.
            Object result = pick(parameters.get("//" + key));
            if (result != null) {
                return result.toString();
            }
            // At i == 0 the part is the empty text before the leading "/", so key is now the
            // absolute path.
            if (i == 0) {
                // Absolute path search key
                result = parameters.get(key);
            }
            if (result != null) {
                return pick(result);
            }
        }
        // Attribute callers pass "@type", so "@string" falls back to the plain "string" key.
        if (type.startsWith("@")) {
            type = type.substring(1);
        }
        String result = pick(parameters.get(type));
        if (result == null) {
            // An unresolved value shows in the output as, for example, "?{decimal}".
            result = "?{" + type + "}";
        }
        return result;
    }

    /**
     * Writes a complex type's opening tag and content under the parent element's name. It handles
     * three shapes: a sequence or all group, a choice, or simple content. The closing tag is
     * printed by the calling generate(Element) after this returns, so each branch ends without a
     * newline.
     */
    public void generate(ComplexType complex, PrintStream out, String indent, Element parent) {
        // Merges a complex content extension first, so the base type's elements and attributes
        // appear as well.
        complex = extended(complex);
        // An all group is written like a sequence, each element once in schema order.
        ExplicitGroup sequence = complex.getSequence() != null ? complex.getSequence() : complex.getAll();
        // Called for an element, the tag takes that element's name; otherwise it takes the type's
        // own name.
        String name = parent != null ? parent.getName() : complex.getName();
        if (sequence != null) {

            out.print(indent + "<" + name);

            // Attributes are written inside the open tag, before ">".
            Attribute[] attributes = complex.getAttributeArray();
            for (int i = 0; i < attributes.length; i++) {
                generate(attributes[i], out);
            }

            out.println(">");

            LocalElement[] locals = sequence.getElementArray();
            for (int l = 0; l < locals.length; l++) {
                LocalElement local = locals[l];
                if (local.getRef() != null) {
                    // <xs:element ref="purchase-order" />
                    Element el = (Element)elementsMap.get(local.getRef().getLocalPart());
                    // In instances, a referenced element repeats "name/$instances" times,
                    // defaulting to 1. Each pass sets $index (0-based) and $instance (1-based).
                    // Example: "note/$instances" = "3" writes note three times, with
                    // ${note/$index} giving 0, 1 and 2.
                    if (instantiating) {
                        String localName = el.getName();
                        String loops = pick(parameters.get(localName + "/$instances"));
                        if (loops == null) {
                            loops = "1";
                        }
                        // The $instances value must be an integer string, or parseInt throws
                        // NumberFormatException.
                        int count = Integer.parseInt(loops);
                        for (int i = 0; i < count; i++) {
                            parameters.put(localName + "/$index", "" + i);
                            parameters.put(localName + "/$instance", "" + (i + 1));
                            generate(el, out, indent + "  ");
                        }
                    } else {
                        // The template passes the local declaration as parent, so its minOccurs
                        // and maxOccurs show as xig:min and xig:max.
                        generate(el, out, indent + "  ", local);
                    }
                } else if (local.getSimpleType() != null) {
                    // <xs:element name='foo'> <xs:simpletype><xs:restriction/></xs:simpletype></xs:element>
                    out.print(indent + "  <" + local.getName() + ">");
                    // The value is looked up under the element's own path.
                    boolean recursed = push(local.getName());
                    // With no restriction, nothing is written between the tags.
                    RestrictionDocument.Restriction restriction = local.getSimpleType().getRestriction();
                    if (restriction != null) {
                        String decoded = decodeRestrictions(restriction);
                        if (!instantiating) {
                            out.print("${" + decoded + "}");
                        } else {
                            out.print(decoded);
                        }
                    }
                    // pop() only when push() returned false; a true result means nothing was
                    // pushed.
                    if (!recursed) {
                        pop();
                    }
                    out.println("</" + local.getName() + ">");
                } else {
                    // <xs:element name='purchase-order' type='PurchaseOrderType' />
                    generate(local, out, indent + "  ");

                }
            }
            // Indent the closing tag written by the caller.
            out.print(indent);
        } else {
            // Not a sequence, but a choice.
            ExplicitGroup choice = complex.getChoice();
            if (choice != null) {
                // Get min/max values.
                String repeat = "";
                // The group's counts appear on xig:choice only in the template, and only when the
                // group does not occur exactly once.
                if (!instantiating && getRepeat(choice)) {
                    // toString gives either a number or "unbounded".
                    String min = choice.getMinOccurs().toString();
                    String max = choice.getMaxOccurs().toString();
                    repeat = " min='" + min + "' max='" + max + "'";
                }
                out.println(indent + "<" + name + ">");

                getRepeatCount(choice);
                Element element;
                Element[] elements;

                elements = choice.getElementArray();
                // The indent may be deepened for a repeated choice and is restored from here
                // afterwards.
                String original = indent;
                if (!instantiating) {

                    // The template lists every alternative inside xig:choice, so all branches are
                    // visible to whoever edits it.
                    out.println(indent + "  <xig:choice" + repeat + ">");

                    // Alternatives are indented one more step only when repeat attributes are
                    // present.
                    if (repeat.length() > 0) {
                        indent +=  "  ";
                    }
                    for (int i = 0; i < elements.length; i++) {
                        // A reference stands for the top-level element, as in a sequence.
                        element = elements[i].getRef() != null ? (Element)elementsMap.get(elements[i].getRef().getLocalPart()) : elements[i];
                        // The local alternative is passed as parent, so its own occurrence counts
                        // can be written.
                        generate(element, out, indent, elements[i]);
                    }
                    indent = original;
                    out.println(indent + "  </xig:choice>");
                    out.print(indent);
                } else {
                    // In instances, each pass picks one alternative uniformly at random, and the
                    // count is keyed by the enclosing name. Example: "terms/$instances" = "2"
                    // writes two alternatives, which may be the same one.
                    String loops = pick(parameters.get(name + "/$instances"));
                    if (loops == null) {
                        loops = "1";
                    }
                    int count = Integer.parseInt(loops);
                    for (int i = 0; i < count; i++) {
                        parameters.put(name + "/$index", "" + i);
                        parameters.put(name + "/$instance", "" + (i + 1));
                        // nextInt needs at least one element alternative; with none it throws
                        // IllegalArgumentException.
                        element = elements[random.nextInt(elements.length)];
                        element = element.getRef() != null ? (Element)elementsMap.get(element.getRef().getLocalPart()) : element;
                        generate(element, out, indent);
                    }
                    out.print(indent);
                }
            } else {
                // Neither a sequence nor a choice.
                out.print(indent + "<" + name);
                // Simple content: the extension's attributes go into the open tag, then the value
                // of its base type.
                SimpleContentDocument.SimpleContent simple = complex.getSimpleContent();
                if (simple != null) {
                    ExtensionType extension = simple.getExtension();
                    if (extension != null) {
                        Attribute[] attributes = extension.getAttributeArray();
                        for (int i = 0; i < attributes.length; i++) {
                            generate(attributes[i], out);
                        }
                        out.print(">");
                        // Template example: "${xs:decimal}". In instances the value is looked up
                        // under the base type name, with path keys tried first.
                        String type = extension.getBase().getLocalPart();
                        if (!instantiating) {
                            out.print("${xs:" + type + "}");
                        } else {
                            out.print(parameter(type));
                        }
                    }
                } else {
                    out.print(">");
                    out.print(complex.getAll());
                }
            }
        }
    }

    /**
     * A complex type with a complex content extension is generated as a copy of its base type,
     * with the extension's sequence elements and attributes added after the base type's own.
     */
    protected ComplexType extended(ComplexType complex) {
        // The base type is merged recursively, so chains of extensions collapse into one type. Its
        // copy() is deep, so the entry in typesMap is not modified.
        ComplexContentDocument.ComplexContent content = complex.getComplexContent();
        if (content == null || content.getExtension() == null) {
            return complex;
        }
        ExtensionType extension = content.getExtension();
        // A base that is not among the schema's own types, such as xs:anyType, adds nothing.
        Object base = typesMap.get(extension.getBase().getLocalPart());
        ComplexType merged = base instanceof ComplexType ? (ComplexType)extended((ComplexType)base).copy()
                : TopLevelComplexType.Factory.newInstance();
        if (extension.getSequence() != null) {
            // The extension's elements go after the base sequence's elements. If there is no base
            // sequence, a new one is added.
            ExplicitGroup sequence = merged.getSequence() != null ? merged.getSequence() : merged.addNewSequence();
            LocalElement[] locals = extension.getSequence().getElementArray();
            for (int i = 0; i < locals.length; i++) {
                // set() copies each local declaration's content into the new slot.
                sequence.addNewElement().set(locals[i]);
            }
        }
        Attribute[] attributes = extension.getAttributeArray();
        for (int i = 0; i < attributes.length; i++) {
            merged.addNewAttribute().set(attributes[i]);
        }
        return merged;
    }

    /**
     * True when the element does not occur exactly once. A null element gives false, which covers
     * calls with no parent. Example: min 0, max 1 gives true because min != 1.
     */
    public boolean getRepeat(Element element) {
        if (element == null) return false;
        // Get min/max values.
        Object max = element.getMaxOccurs();
        BigInteger min = element.getMinOccurs();
        // A missing attribute means 1, the XML Schema default.
        if (max == null) {
            max = BigInteger.ONE;
        }
        if (min == null) {
            min = BigInteger.ONE;
        }
        boolean repeat = false;
        // "unbounded" is tested first; || short-circuits, so the BigInteger cast is only reached
        // for numeric values.
        if (FACET_UNBOUNDED.equals(max) || min.intValue() != 1 || ((BigInteger)max).intValue() - min.intValue() > 1) {
            repeat = true;
        }
        return repeat;
    }

    /**
     * Number of allowed counts, max - min + 1. Example: min 2, max 5 gives 4.
     */
    public int getRepeatCount(Element element) {
        // Get min/max values.
        Object max = element.getMaxOccurs();
        BigInteger min = element.getMinOccurs();
        if (max == null) {
            max = BigInteger.ONE;
        }
        if (min == null) {
            min = BigInteger.ONE;
        }
        return ((BigInteger)max).intValue() - min.intValue() + 1;
    }

    public int getMin(Element element) {
        // Assumes minOccurs is present.
        return element.getMinOccurs().intValue();
    }

    public int getMax(Element element) {
        // Needs a numeric maxOccurs; "unbounded" would fail the cast.
        return ((BigInteger)element.getMaxOccurs()).intValue();
    }

    /**
     * The same rule as for elements, applied to a sequence or choice group.
     */
    public boolean getRepeat(ExplicitGroup element) {
        // Get min/max values.
        Object max = element.getMaxOccurs();
        BigInteger min = element.getMinOccurs();
        if (max == null) {
            max = BigInteger.ONE;
        }
        if (min == null) {
            min = BigInteger.ONE;
        }
        boolean repeat = false;
        if (FACET_UNBOUNDED.equals(max) || min.intValue() != 1 || ((BigInteger)max).intValue() - min.intValue() > 1) {
            repeat = true;
        }
        return repeat;
    }

    /**
     * Unlike the element version, there is no + 1: min 1, max 3 gives 2. A non-numeric maxOccurs
     * such as "unbounded" gives 0.
     */
    public int getRepeatCount(ExplicitGroup element) {
        // Get min/max values.
        Object max = element.getMaxOccurs();
        if (!(max instanceof BigInteger)) {
            return 0;                    
        }
        BigInteger min = element.getMinOccurs();
        if (max == null) {
            max = BigInteger.ONE;
        }
        if (min == null) {
            min = BigInteger.ONE;
        }
        return ((BigInteger)max).intValue() - min.intValue();
    }

    public int getMin(ExplicitGroup element) {
        return element.getMinOccurs().intValue();
    }

    public int getMax(ExplicitGroup element) {
        // 0 stands for "unbounded" in the result.
        if (FACET_UNBOUNDED.equals(element.getMaxOccurs())) {
            return 0;
        } else {
            return ((BigInteger)element.getMaxOccurs()).intValue();
        }
    }

    /**
     * Reduces a table value to one string. A String[] yields one entry chosen uniformly, and the
     * result is then passed through translate(). Example: "//terms/payment" gives one of its three
     * terms.
     */
    public String pick(Object result) {
        // null passes straight through, so callers can tell that a key is missing.
        if (result == null) return null;
        if (result.getClass().isArray()) {
            Object[] array = (Object[])result;
            result = array[random.nextInt(array.length)];
        }
        // Check for variable matches.
        return translate(result.toString());
    }

    /**
     * Splitting on "${" or "}" puts literal text at even indexes and variable names at odd ones.
     * Example: "Title ${attachments/$index}" gives ["Title ", "attachments/$index"], so the result
     * reads "Title 2" when the index is 2. An undefined variable appends "null". Resolved values
     * are not translated again.
     */
    public String translate(String string) {
        String[] split = string.split("\\$\\{|\\}");
        StringBuffer result = new StringBuffer();
        for (int i = 0; i < split.length; i++) {
            if (i % 2 == 1) {
                // Variable
                Object value = parameters.get(split[i]);
                // A parameters element gives one of its values, chosen at random as in pick().
                result.append(value instanceof String[] ? ((String[])value)[random.nextInt(((String[])value).length)] : value);
            } else {
                result.append(split[i]);
            }
        }
        return result.toString();
    }

    public void generate(String schemaName, Element element, PrintStream out) {
        // Top-level template with no indent.
        generate(schemaName, element, out, "");
    }

    /**
     * Wraps one element's template in xig:template and adds an xig:generate section with an empty
     * loop, a count of 10, for parameters to be added.
     */
    public void generate(String schemaName, Element element, PrintStream out, String indent) {
        String xmlns = " xmlns:xig='http://xml-xsd.sourceforge.net/schema/XmlXsd-0.1'";
        String schema = " schema='" + schemaName + "'";
        // document names the root element; schema holds the schema path exactly as it was given.
        out.println(indent + "<xig:template document='" + element.getName() + "'" + schema + xmlns + ">");
        generate(element, out, indent + "  ");
        out.println(indent + "  <xig:generate>");
        out.println(indent + "    <!-- Generate instance documents from template document above -->");
        out.println(indent + "    <loop count='10'>");
        out.println(indent + "    </loop>");
        out.println(indent + "  </xig:generate>");
        out.println(indent + "</xig:template>");
    }
    /**
     * Use the xig file to guide the instantiation.
     */
    public void instantiate(String xig, String root, PrintStream out, String indent)  throws XmlException, IOException {
        // Without a xig file, one instance is written from whatever parameters exist; on a first
        // call the table is empty, so values appear as "?{type}".
        File xigFile = new File(xig);
        if (!xigFile.exists()) {
            // Simple case of no XIG file.
            instantiating = true;
            generate((Element)elementsMap.get(root), out, indent);
        } else {
            // Complex case of an XIG file.  Use it to guide generation.
            GenerateDocument generate = GenerateDocument.Factory.parse(xigFile);
            // The loop holds single-value parameter entries, list-valued parameters entries and a
            // count.
            LoopType loop = generate.getGenerate().getLoop();
            ParameterType[] params = loop.getParameterArray();
            for (int i = 0; i < params.length; i++) {
                ParameterType param = params[i];
                // Single values are stored as String. Lists are put afterwards as String[], so on
                // a shared name the list replaces the single value, and pick() chooses from it at
                // random.
                parameters.put(param.getName(), param.getValue());
            }
            ParametersType[] paramLists = loop.getParametersArray();
            for (int i = 0; i < paramLists.length; i++) {
                ParametersType param = paramLists[i];
                String[] values = param.getValueArray();
                parameters.put(param.getName(), values);
            }
            instantiating = true;        
            // Writes one root element per pass, with "/$index" (0-based) and "/$instance"
            // (1-based) available to values as ${/$index}.
            for (int i = 0; i < loop.getCount().intValue(); i++) {
                parameters.put("/$index", "" + i);
                parameters.put("/$instance", "" + (i + 1));
                generate((Element)elementsMap.get(root), out, indent);
            }
            // Reset so that later calls start in template mode.
            instantiating = false;
        }        
    }

    /**
     * Instantiate count documents of the element, using built-in sample parameters.
     */
    public void instantiate(String schemaName, Element element, PrintStream out, int count) {
        instantiating = true;
        // These type-name entries are the fallbacks that parameter() uses when no path key
        // matches.
        parameters.put("string", "abcdefghij");
        // The time uses the 24-hour "HH" field.
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd-HH:mm");
        parameters.put("date", df.format(new Date()));
        parameters.put("integer", "1234567890");
        parameters.put("short", "12345");
        parameters.put("boolean", "true");

        // ${/$index} is resolved when the value is picked, using the counter set by the loop
        // below.
        parameters.put("/purchase-order/description", "Description of purchase order ${/$index}");
        parameters.put("/purchase-order/number", "12345");
        parameters.put("//attachment/title", "Attachment Title ${attachments/$index}");
        parameters.put("//street", "1234 Main Street");
        // The "@" form matches an attribute path whose last part is "street@po-box".
        parameters.put("//street@po-box", "true");
        parameters.put("//city", "Normalville");
        parameters.put("//state", "California");
        parameters.put("//zip", "99950");
        parameters.put("//document", "This is a document attachment");
        parameters.put("//terms/payment", new String[]{"Net 15 Days", "Net 30 Days", "Cash On Delivery"});
        // The empty entry means that some instances get type="".
        parameters.put("//terms@type", new String[]{"fixed-bid", "hourly-rate", ""});
        parameters.put("//note", "This is Note ${note/$index} and another variable ${short}.");

    
        // Repeat counts for the attachments and note elements, read where those elements are
        // generated.
        parameters.put("attachments/$instances", "4");
        parameters.put("note/$instances", "3");


        // Each pass writes one root element with the counters set, so ${/$index} gives 0, 1 and so
        // on.
        for (int i = 0; i < count; i++) {
            parameters.put("/$index", "" + i);
            parameters.put("/$instance", "" + (i + 1));
            generate(element, out, "");
        }
        instantiating = false;
    }

    public void generate(Element element, PrintStream out, String indent) {
        // No parent declaration, so repeat counts come only from the element itself.
        generate(element, out, indent, null);
    }

    // An element already on the xpath is written as a xig:recurse reference, to stop infinite recursion.
    public void generate(Element element, PrintStream out, String indent, Element parent) {
        // Nothing was pushed when push() returns true, so the method returns before pop(). The
        // xig:recurse value is xpath as it stands, which ends at the enclosing levels rather than
        // at this element.
        boolean recursed = push(element.getName());
        if (recursed) {
            String attr = " xig:recurse='{xpath}'".replace("{xpath}", xpath);
            out.println(indent + "<{name}{attr}/>".replace("{name}", element.getName()).replace("{attr}", attr));
            return;
        }
        String repeat = "";
        // Repeat attributes are template-only. They come from the element's own counts or, failing
        // that, from the local declaration passed as parent.
        if (!instantiating && (getRepeat(element) || getRepeat(parent))) {
            String min = getRepeat(element) ? element.getMinOccurs().toString() : parent.getMinOccurs().toString();
            String max = getRepeat(element) ? element.getMaxOccurs().toString() : parent.getMaxOccurs().toString();
            repeat = " xig:min='{min}' xig:max='{max}'".replace("{min}", min).replace("{max}", max);
        }
        // No type attribute: the content is declared inline, so each child node is visited and
        // dispatched.
        if (element.getType() == null) {
            XmlCursor cursor = element.newCursor();
            int child = 0;
            boolean complex = false;
            // toChild(index) moves to the child at that position, and the cursor returns to the
            // element after each one.
            while (cursor.toChild(child++)) {
                if (child == 1 && cursor.getObject() instanceof ComplexType) {
                    complex = true;
                }

                // Children are dispatched through generate(XmlObject, ...), which handles
                // elements, complex types and simple types.
                generate(cursor.getObject(), out, indent, element);
                // Back to the element, so that the next index counts its children.
                cursor.toParent();
            }
            // Releases the cursor once the walk is done.
            cursor.dispose();
            // An element with neither an inline complex type nor an inline simple type gets a text
            // value looked up by its own name. In instances it repeats "name/$instances" times.
            if (element.getComplexType() == null && element.getSimpleType() == null) {
                int count = 1;
                if (instantiating) {
                    String loops = pick(parameters.get(element.getName() + "/$instances"));
                    if (loops == null) {
                        loops = "1";
                    }
                    count = Integer.parseInt(loops);
                }
                for (int i = 0; i < count; i++) {
                    parameters.put(element.getName() + "/$index", "" + i);
                    parameters.put(element.getName() + "/$instance", "" + (i + 1));

                    // For all passes but the last, the closing tag is written just below; the last
                    // one is closed after the loop. Example: a count of 3 gives three complete
                    // note elements.
                    out.print(indent + "  <" + element.getName() + repeat + ">" + parameter(element.getName()));
                    if (i < count - 1) {
                        out.println("</" + element.getName() + ">");
                    }
                }
            }
            out.println("</" + element.getName() + ">");
        } else {
            // Built-in xs types are not in typesMap, so they give null and reach the last branch.
            XmlObject obj = (XmlObject)typesMap.get(element.getType().getLocalPart());
            if (obj instanceof ComplexType) {
                ComplexType type = (ComplexType)obj;
                // generate(ComplexType) writes the opening tag and content, and the closing tag
                // follows below.
                generate(type, out, indent, element);
            } else if (obj instanceof SimpleType) {
                // A named simple type is written like an inline one. One without a restriction,
                // such as a list or union, gives "${any}" even in instances.
                out.print(indent + "  <" + element.getName() + repeat + ">");
                SimpleType type = (SimpleType)obj;
                RestrictionDocument.Restriction restriction = type.getRestriction();
                if (restriction != null) {
                    String decoded = decodeRestrictions(restriction);
                    if (!instantiating) {
                        out.print("${" + decoded + "}");
                    } else {
                        out.print(decoded);
                    }
                } else {
                    out.print("${any}");
                }
            } else {
                // Built-in type. Template example: "${xs:int}". In instances a zip element
                // resolves through "//zip" to "99950" with the sample parameters before the type
                // name is tried.
                String type = element.getType().getLocalPart();
                String content = "";
                if (!instantiating) {
                    content = "${xs:" + type + "}";
                } else {
                    content = parameter(type);
                }
                out.print(indent + "<" + element.getName() + repeat + ">" + content);
            }
            out.println("</" + element.getName() + ">");
        }
        // Restores the path saved by the push() at the top of the method.
        pop();
    }

    protected boolean push(String name) {
        // Attributes join with "@" and elements with "/". Appending "/" to both the atom and the
        // stored path makes only whole parts match: with "/purchase-order/items", pushing "items"
        // is found, while pushing "item" is not, because "/item/" does not occur in
        // "/purchase-order/items/".
        String atom = (name.startsWith("@") ? "" : "/") + name;
        // A name counts as already on the path when "/name" (or "@name" for an attribute) is a
        // whole part of the saved earlier paths; the top one holds all the others. In that case
        // nothing is pushed, so the caller must not call pop().
        if (!xpathStack.isEmpty() && (xpathStack.peek() + "/").indexOf(atom + "/") >= 0) {
            return true;
        }
        xpathStack.push(xpath);
        if (name != null) {
            xpath += atom;
        }
        return false;
    }

    protected void pop() {
        // Must pair with a push() that returned false; on an empty stack, Stack.pop throws
        // EmptyStackException.
        xpath = (String)xpathStack.pop();
    }

    public void generate(XmlObject obj, PrintStream out, String indent, Element parent) {
        // The enclosing element's name is used as the tag for an inline simple type, and "{null}"
        // when there is no parent.
        String name = parent != null ? parent.getName() : "{null}";
        if (obj instanceof Element) {
            // The child's name is pushed for the duration of the call and popped after it.
            push(((Element)obj).getName());
            generate((Element)obj, out, indent, parent);
            pop();
        } else if (obj instanceof ComplexType) {
            generate((ComplexType)obj, out, indent, parent);
        } else if (obj instanceof Attribute || obj instanceof AnnotationDocument.Annotation) {
            // Attributes and annotations are skipped here.
        } else if (obj instanceof SimpleType) {
            // Writes the parent's open tag and value; generate(Element) then prints the closing
            // tag after the child walk.
            SimpleType simple = (SimpleType)obj;
            RestrictionDocument.Restriction restriction = simple.getRestriction();
            if (restriction != null) {
                String decoded = decodeRestrictions(restriction);
                if (!instantiating) {
                    out.print(indent + "<" + name + ">${" + decoded + "}");
                } else {
                    out.print(indent + "<" + name + ">" + decoded);
                }
            }
        } else {
            // Any other node kind leaves a "${unknown}" placeholder on its own line.
            out.println(indent + "${unknown}");
        }
    }

    public static String firstUpper(String s) {
        // Example: "maxLength" becomes "MaxLength". An empty string throws
        // StringIndexOutOfBoundsException.
        return s.substring(0, 1).toUpperCase() + s.substring(1);
    }

    /**
     * Template result: the base type followed by each facet kind present, with its values joined
     * by "|". Example: a string restriction with enumerations a and b gives
     * "xs:string,enumeration=a|b". In instance mode the loop ends after its first pass, so only
     * enumeration facets supply values; otherwise the value is looked up by the base type name.
     */
    public String decodeRestrictions(RestrictionDocument.Restriction restriction) {
        String restrictions = "xs:" + restriction.getBase().getLocalPart();
        String[] facetNames = {"enumeration", "fractionDigits", "length", "maxExclusive", "maxInclusive",
                "maxLength", "minExclusive", "minInclusive", "minLength", "pattern", "totalDigits", "whiteSpace"
            };
        for (int i = 0; i < facetNames.length; i++) {
            try {
                // Calls getXxxArray() by reflection for each facet kind. An exception is printed
                // and that kind is skipped, so the loop carries on.
                java.lang.reflect.Method m = restriction.getClass().getMethod("get" + firstUpper(facetNames[i]) + "Array", null);
                Facet[] facets = (Facet[])m.invoke(restriction, null);
                if (!instantiating) {
                    if (facets.length > 0) {
                        restrictions += "," + facetNames[i];
                    }
                    for (int j = 0; j < facets.length; j++) {
                        if (j == 0) {
                            restrictions += "=";
                        } else {
                            restrictions += "|";
                        }
                        restrictions += facets[j].getValue().getStringValue();
                    }
                } else {
                    if (facets.length > 0) {
                        // Values cycle per restriction object. Example: enumerations a, b and c
                        // give a, b, c, a on successive calls.
                        if (restrictionMap.get(restriction) == null) {
                            restrictionMap.put(restriction, new Integer(0));
                        }
                        int idx = ((Integer)restrictionMap.get(restriction)).intValue();
                        restrictions = facets[idx].getValue().getStringValue();
                        // Wraps back to the first facet after the last one.
                        idx = (idx + 1) % facets.length;
                        restrictionMap.put(restriction, new Integer(idx));
                    } else {
                        // No specific value is given, so look up the parameters list.
                        restrictions = parameter(restriction.getBase().getLocalPart());
                    }
                    break;
                }
            } catch (Exception x) {
                x.printStackTrace();
            }
        }
        return restrictions;
    }

    /**
     * Iterate through the document types of the compiled type system.
     * Create a new instance of each, call its addNew[Foo] methods to add
     * newly created elements, and print the result.
     */
    public void runTypeSystem() throws Exception {
        // The compiled type system whose document types are listed and built.
        SchemaTypeSystem sts = TypeSystemHolder.typeSystem;
        SchemaType[] docs = sts.documentTypes();
        for (int i = 0; i < docs.length; i++) {
            SchemaType doc = docs[i];
            System.out.println(doc);
            SchemaProperty[] props = doc.getProperties();
            for (int p = 0; p < props.length; p++) {
                System.out.println(props[p]);
            }
            // Each generated document type has a nested Factory class with a static no-argument
            // newInstance().
            Class c = Class.forName(doc.getFullJavaName() + "$Factory");
            java.lang.reflect.Method newInstance = c.getMethod("newInstance", null);
            XmlObject xmlObj = (XmlObject)newInstance.invoke(null, null);


            // Only methods declared on the instance's own runtime class are searched.
            java.lang.reflect.Method[] methods = xmlObj.getClass().getDeclaredMethods();
            for (int m = 0; m < methods.length; m++) {
                java.lang.reflect.Method method = methods[m];
                if (method.getName().startsWith("addNew")) {
                    // Each addNew method is invoked once with no arguments. Any exception
                    // propagates and ends the whole walk.
                    method.invoke(xmlObj, null);
                }
            }

            System.out.println(doc.getShortJavaName() + ": " + xmlObj);
        }
    }
}
