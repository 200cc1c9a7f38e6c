package com.valtevik.tokenmarker.xhtml;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Recognizer of attributes which allow character entity references as content
 * such as: input.value and img.alt.
 * 
 */
public final class EscapeableAttributesRecognizer {

  /**
   * Lazy creation without synchronization, same as in the emphasis-end singleton.
   */
  private static EscapeableAttributesRecognizer instance;
  
  public static EscapeableAttributesRecognizer getInstance() {
    if (instance == null) {
      instance = new EscapeableAttributesRecognizer();
    }

    return instance;
  }
  
  /**
   * Holds the special attributes (keys) and the corresponding elements.
   *              attribute   -> elements
   */
  private final Map<String, List<String>> attrsMap = new HashMap<>();

  /**
   * Private constructor.
   */
  private EscapeableAttributesRecognizer() {
    // Only value on input and alt on img are registered.
    attrsMap.put("value", List.of("input"));
    attrsMap.put("alt", List.of("img"));
  }

  /**
   * Returns <code>true</code> if the attribute is allowed to contain char entity refs.
   * 
   * @param elementName The current element.
   * @param attributeName The attribute name.
   *
   * @return <code>true</code> if the attributeName might be special.
   */
  public boolean isSpecialAttribute(String elementName, String attributeName) {
    // Unregistered attribute names return false, null included.
    List<String> elements = attrsMap.get(attributeName);
    if (elements != null) {
      // An element list containing "*" would match any element; no such entry is registered.
      return elements.contains(elementName) || elements.contains("*");
    }
    
    return false;
  }
}
