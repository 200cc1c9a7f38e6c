/*
 * Measures a Markdown emphasis closer at the end of a string: one, two or three asterisks or
 * underscores followed by one of six punctuation marks. A lazily created shared instance
 * precomputes every suffix at construction. getEmphasisEnd returns the closer's length, or 0 when
 * there is none.
 */
package com.valtevik.tokenmarker.md;

import java.util.ArrayList;
import java.util.List;

public final class MDLexerEmphasysEnd {
  private static MDLexerEmphasysEnd instance;
  
  public static MDLexerEmphasysEnd getInstance() {
    if (instance == null) {
      instance = new MDLexerEmphasysEnd();
    }

    return instance;
  }

    /**
     * The punctuation marks that can be found at the end of an emphasized text.
     */
    private static final List<String> PUNCTUATION_MARKS = List.of(".", ",", ";", ":", "?", "!");
    /**
     * Suffixes of length 2, 3 and 4, with twelve entries each: one asterisk and one underscore
     * form per punctuation mark.
     */
    private final List<String> end2 = new ArrayList<>(PUNCTUATION_MARKS.size()*2);
    private final List<String> end3 = new ArrayList<>(PUNCTUATION_MARKS.size()*2);
    private final List<String> end4 = new ArrayList<>(PUNCTUATION_MARKS.size()*2);
    
    
    private MDLexerEmphasysEnd() {
      for (String pm: PUNCTUATION_MARKS) {
        end2.add("*" + pm);
        end2.add("_" + pm);
        end3.add("**" + pm);
        end3.add("__" + pm);
        end4.add("***" + pm);
        end4.add("___" + pm);
      }
    }
  
    /**
     * The longest suffix is tried first, and the string must be strictly longer than the suffix.
     * For example, "word**." has a 4-character tail "d**." that does not match, but its
     * 3-character tail "**." does, so the result is 3. The input "**." alone yields 2, via the
     * tail "*.".
     */
    public int getEmphasisEnd(String toCheck) {
      int length = toCheck.length();
      int ret = 0;
      if (length > 4 && end4.contains(toCheck.substring(length - 4))) {
        ret = 4;
      } else if (length > 3 && end3.contains(toCheck.substring(length - 3))) {
        ret = 3;
      } else if (length > 2 && end2.contains(toCheck.substring(length - 2))) {
        ret = 2;
      }
      
      return ret;
    }
}
