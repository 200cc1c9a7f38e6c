package com.valtevik.tokenmarker.xhtml;

import java.util.Set;

/**
 * Recognizer of the attributes whose values are JavaScript: the event handler attributes such as
 * onclick and onload.
 */
public final class JSAttributesRecognizer {

  /**
   * Lazy creation without synchronization, same as in the escapeable attributes recognizer.
   */
  private static JSAttributesRecognizer instance;
  
  /**
   * Without synchronization two threads may each build an instance; both hold the same immutable
   * set and answer alike, and one is simply dropped.
   */
  public static JSAttributesRecognizer getInstance() {
    if (instance == null) {
      instance = new JSAttributesRecognizer();
    }

    return instance;
  }
  
  /**
   * The event handler attributes, allowed on any element.
   */
  private final Set<String> eventAttributes = Set.of(
      "onabort", "onafterprint", "onauxclick", "onbeforeinput", "onbeforeprint", "onbeforeunload",
      "onblur", "oncancel", "oncanplay", "oncanplaythrough", "onchange", "onclick", "onclose",
      "oncontextmenu", "oncopy", "oncuechange", "oncut", "ondblclick", "ondrag", "ondragend",
      "ondragenter", "ondragleave", "ondragover", "ondragstart", "ondrop", "ondurationchange",
      "onemptied", "onended", "onerror", "onfocus", "onfocusin", "onfocusout", "onhashchange",
      "oninput", "oninvalid", "onkeydown", "onkeypress", "onkeyup", "onlanguagechange", "onload",
      "onloadeddata", "onloadedmetadata", "onloadstart", "onmessage", "onmousedown",
      "onmouseenter", "onmouseleave", "onmousemove", "onmouseout", "onmouseover", "onmouseup",
      "onoffline", "ononline", "onpagehide", "onpageshow", "onpaste", "onpause", "onplay",
      "onplaying", "onpointercancel", "onpointerdown", "onpointerenter", "onpointerleave",
      "onpointermove", "onpointerout", "onpointerover", "onpointerup", "onpopstate", "onprogress",
      "onratechange", "onreset", "onresize", "onscroll", "onsearch", "onseeked", "onseeking",
      "onselect", "onstalled", "onstorage", "onsubmit", "onsuspend", "ontimeupdate", "ontoggle",
      "ontouchcancel", "ontouchend", "ontouchmove", "ontouchstart", "onunload",
      "onvolumechange", "onwaiting", "onwheel");

  /**
   * Private constructor.
   */
  private JSAttributesRecognizer() {
  }

  /**
   * Returns <code>true</code> if the attribute value is JavaScript.
   * 
   * @param elementName The current element, with or without a prefix. Event handlers are allowed
   * on any element.
   * @param attributeName The attribute name.
   *
   * @return <code>true</code> for an event handler attribute.
   */
  public boolean isJSAttribute(String elementName, String attributeName) {
    // The lookup is case sensitive, so "onClick" is not found, and elementName plays no part. A
    // set built by Set.of throws NullPointerException when asked for null.
    return eventAttributes.contains(attributeName);
  }
}
