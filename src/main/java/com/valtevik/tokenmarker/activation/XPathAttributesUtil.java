/*
 * Holds a fixed lookup table of which attributes carry XPath expressions, per element, for four
 * vocabularies: XSLT, XML Schema, Schematron and XSpec. The static initializer builds one inner
 * map per vocabulary, keyed by element local name with no prefix, and stores them in an outer map
 * under the short keys declared below. Each getter returns one inner map. Every map and list is
 * unmodifiable, so callers can only read.
 */
package com.valtevik.tokenmarker.activation;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Contains information about schema, stylesheets and schematron elements
 * which contain attributes that have XPath expressions as values.
 *
 */
public final class XPathAttributesUtil {

  /**
   *	The map containing the XPath attributes for each element.
   */
  private static final Map<String, Map<String, List<String>>> XPATH_ATTRS;
  /**
   * Outer-map keys; each getter looks up exactly one of them, so a renamed key must change in both
   * places.
   */
  private static final String XSD_XPATH_ATTRS_MAP_KEY = "xsd";
  private static final String XSLT_XPATH_ATTRS_MAP_KEY = "xslt";
  private static final String XSPEC_XPATH_ATTRS_MAP_KEY = "xspec";
  private static final String SCH_XPATH_ATTRS_MAP_KEY = "sch";
  
  /**
   * Shared attribute and element names. PARAM and ASSERT are element names used as keys in several
   * vocabularies.
   */
  private static final String USE_WHEN = "use-when";
  private static final String MATCH = "match";
  private static final String SELECT = "select";
  private static final String TEST = "test";
  private static final String XPATH = "xpath";
  private static final String PARAM = "param";
  private static final String ASSERT = "assert";
  
  static {
    // Lists reused by many entries. Because List.of lists reject changes, one shared instance
    // cannot be altered through another entry.
    final List<String> listMatchSelectUsewhen = List.of(MATCH, SELECT, USE_WHEN);
    final List<String> listSelectUsewhen = List.of(SELECT, USE_WHEN);
    final List<String> listUsewhen = List.of(USE_WHEN);
    final List<String> listSelect = List.of(SELECT);
    final List<String> listTest = List.of(TEST);

    // A HashMap is used because this table has far more than the ten pairs Map.of accepts. A
    // repeated put for the same element silently replaces the earlier list rather than failing.
    final Map<String, List<String>> xsltXPathAttrs =
    		new HashMap<>();
    xsltXPathAttrs.put("accumulator", List.of("applies-to", "initial-value", USE_WHEN));
    xsltXPathAttrs.put("accumulator-rule", listMatchSelectUsewhen);
    xsltXPathAttrs.put("analyze-string", listSelectUsewhen);
    xsltXPathAttrs.put("apply-templates", listSelectUsewhen);
    xsltXPathAttrs.put(ASSERT, List.of(SELECT, TEST, USE_WHEN));
    xsltXPathAttrs.put("attribute", listSelectUsewhen);
    xsltXPathAttrs.put("break", listSelectUsewhen);
    xsltXPathAttrs.put("catch", listSelectUsewhen);
    xsltXPathAttrs.put("comment", listSelectUsewhen);
    xsltXPathAttrs.put("copy", List.of(SELECT, "on-empty", USE_WHEN));
    xsltXPathAttrs.put("copy-of", listSelectUsewhen);
    xsltXPathAttrs.put("element", List.of("on-empty", USE_WHEN));
    xsltXPathAttrs.put("evaluate", List.of(XPATH, "with-params", "context-item", "namespace-context", USE_WHEN));
    xsltXPathAttrs.put("for-each", listSelectUsewhen);
    xsltXPathAttrs.put("for-each-group", List.of(SELECT, "group-by", "group-adjacent",
            "group-starting-with", "group-ending-with", USE_WHEN));
    xsltXPathAttrs.put("if", List.of(TEST, USE_WHEN));
    xsltXPathAttrs.put("iterate", listSelectUsewhen);
    xsltXPathAttrs.put("key", List.of(MATCH, "use", USE_WHEN));
    xsltXPathAttrs.put("map-entry", List.of("key", SELECT, USE_WHEN));
    xsltXPathAttrs.put("merge-key", listSelectUsewhen);
    xsltXPathAttrs.put("merge-source", List.of(SELECT, "for-each-item", "for-each-stream", USE_WHEN));
    xsltXPathAttrs.put("message", listSelectUsewhen);
    xsltXPathAttrs.put("namespace", listSelectUsewhen);
    xsltXPathAttrs.put("number", List.of(SELECT, "value", "count", "from", USE_WHEN));
    xsltXPathAttrs.put("on-completion", listSelectUsewhen);
    xsltXPathAttrs.put("on-empty", listSelectUsewhen);
    xsltXPathAttrs.put("on-non-empty", listSelectUsewhen);
    xsltXPathAttrs.put("package", listUsewhen);
    xsltXPathAttrs.put(PARAM, listSelectUsewhen);
    xsltXPathAttrs.put("perform-sort", listSelectUsewhen);
    xsltXPathAttrs.put("processing-instruction", listSelectUsewhen);
    xsltXPathAttrs.put("sequence", listSelectUsewhen);
    xsltXPathAttrs.put("sort", listSelectUsewhen);
    xsltXPathAttrs.put("stylesheet", listUsewhen);
    xsltXPathAttrs.put("value-of", listSelectUsewhen);
    xsltXPathAttrs.put("variable", listSelectUsewhen);
    xsltXPathAttrs.put("when", List.of(TEST, USE_WHEN));
    xsltXPathAttrs.put("with-param", listSelectUsewhen);
    xsltXPathAttrs.put("template", List.of(MATCH, USE_WHEN));
    xsltXPathAttrs.put("transform", listUsewhen);
    xsltXPathAttrs.put("try", listSelectUsewhen);
    // These entries list no use-when attribute, unlike most of the ones above.
    xsltXPathAttrs.put("set-attribute", listSelect);
    xsltXPathAttrs.put("set-property", List.of("object", SELECT));
    xsltXPathAttrs.put("assign", listSelect);
    xsltXPathAttrs.put("return", listSelect);
    xsltXPathAttrs.put("while", listTest);

    // Map.of throws IllegalArgumentException on a duplicate key, so adding an element name twice
    // here would fail class initialization.
    final Map<String, List<String>> xsdXPathAttrs = Map.of(
    		"alternative", listTest, 
    		ASSERT, listTest,
    		"field", List.of(XPATH),
    		"selector", List.of(XPATH));

    // Schematron table. It has more than ten entries, so it is built in a HashMap and wrapped as
    // unmodifiable when stored.
    final Map<String, List<String>> schXPathAttrs = new HashMap<>();
    schXPathAttrs.put("rule", List.of("context"));
    schXPathAttrs.put("let", List.of("value"));
    schXPathAttrs.put("name", List.of("path"));
    schXPathAttrs.put("value-of", listSelect);
    schXPathAttrs.put(ASSERT, List.of(TEST, "subject"));
    schXPathAttrs.put("report", List.of(TEST, "subject"));
    schXPathAttrs.put("pattern", List.of("documents"));
    schXPathAttrs.put("add", listMatchSelectUsewhen);
    schXPathAttrs.put("delete", List.of(MATCH, USE_WHEN));
    schXPathAttrs.put("replace", listMatchSelectUsewhen);
    schXPathAttrs.put("stringReplace", listMatchSelectUsewhen);
    schXPathAttrs.put("keep", listSelect);
    schXPathAttrs.put("fix", List.of(USE_WHEN, "use-for-each"));
    schXPathAttrs.put("group", listUsewhen);
    schXPathAttrs.put(PARAM, List.of("default"));
    schXPathAttrs.put("with-param", listSelect);
    schXPathAttrs.put("user-entry", List.of("default"));

    // XSpec table: context and param take select, and expect takes both select and test.
    final Map<String, List<String>> xspecXPathAttrs = Map.of(
            "context", listSelect,
            "expect", List.of(SELECT, TEST),
            PARAM, listSelect);

    // The HashMap-backed tables are wrapped with Collections.unmodifiableMap, so put on a getter's
    // result throws UnsupportedOperationException. The Map.of tables already reject changes.
    XPATH_ATTRS = Map.of(
    		XSLT_XPATH_ATTRS_MAP_KEY, 
    		Collections.unmodifiableMap(xsltXPathAttrs),
                                  
    		XSD_XPATH_ATTRS_MAP_KEY, 
    		xsdXPathAttrs,
                                  
    		SCH_XPATH_ATTRS_MAP_KEY, 
    		Collections.unmodifiableMap(schXPathAttrs),
                                  
    		XSPEC_XPATH_ATTRS_MAP_KEY, 
            xspecXPathAttrs
     		);
  }

  /**
   * Constructor.
   */
  private XPathAttributesUtil() {
    // Throwing here, and not only keeping the constructor private, also stops instantiation
    // through reflection.
    throw new UnsupportedOperationException("Instantiation of this utility class is not allowed!");
  }

  /**
   * Gets the map containing the Schematron elements and XPath attributes.
   * 
   * @return	The map containing the Schematron elements and XPath attributes.
   */
  public static Map<String, List<String>> getSchematronElementsToXPathAttributesMap() {
    // For an element not in the table, get on the returned map yields null. Passing a null name to
    // get throws NullPointerException for the Map.of-based tables.
    return XPATH_ATTRS.get(SCH_XPATH_ATTRS_MAP_KEY);
  }

  /**
   * Gets the map containing the Schema elements and XPath attributes.
   * 
   * @return	The map containing the Schema elements and XPath attributes.
   */
  public static Map<String, List<String>> getSchemaElementsToXPathAttributesMap() {
    return XPATH_ATTRS.get(XSD_XPATH_ATTRS_MAP_KEY);
  }

  /**
   * Gets the map containing the XSLT elements and XPath attributes.
   * 
   * @return	The map containing the XSLT elements and XPath attributes.
   */
  public static Map<String, List<String>> getStylesheetElementsToXPathAttributesMap() {
    return XPATH_ATTRS.get(XSLT_XPATH_ATTRS_MAP_KEY);
  }

  /**
   * Gets the map containing the XSPEC elements and XPath attributes.
   *
   * @return	The map containing the XSPEC elements and XPath attributes.
   */
  public static Map<String, List<String>> getXSPECElementsToXPathAttributesMap() {
    return XPATH_ATTRS.get(XSPEC_XPATH_ATTRS_MAP_KEY);
  }
}
