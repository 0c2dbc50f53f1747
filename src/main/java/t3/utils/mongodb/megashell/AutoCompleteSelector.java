/*
 * Decides whether a candidate name fits typed text for auto-completion. The constructor turns the
 * text into six regular expressions. They run from strict to loose: a prefix match, then the typed
 * characters in order from the start with gaps allowed, then the same characters in order anywhere
 * in the name. Each kind comes in an as-typed and a lower-cased form. isMatchingCompletion tries
 * every pattern against the name and its lower-cased copy, and null or empty text accepts every
 * name.
 */
package t3.utils.mongodb.megashell;

import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public final class AutoCompleteSelector
//=================================================================================================
{
   /**
    * Set once from the constructor's text; when true no patterns exist and every name is accepted.
    */
   private final boolean textIsEmpty;
   private final ImmutableList<Pattern> matchPatterns;

   //------------------------------------------------------------------------------------------------
   public AutoCompleteSelector(String text)
   //------------------------------------------------------------------------------------------------
   {
      // A null text is treated like empty text, so it accepts everything rather than throwing.
      String safeText = Strings.nullToEmpty(text);
      textIsEmpty = safeText.isEmpty();
      if (textIsEmpty)
      {
         matchPatterns = ImmutableList.of();
      }
      else
      {
         // Each character is quoted on its own, so regex symbols such as '.' or '*' in the typed
         // text match literally and gaps can be joined in between.
         List<String> splitText = new ArrayList<>(safeText.length());
         for (char c : safeText.toCharArray())
            splitText.add(Pattern.quote("" + c));
         List<String> splitLowerCaseText = new ArrayList<>(safeText.length());
         for (char c : safeText.toLowerCase().toCharArray())
            splitLowerCaseText.add(Pattern.quote("" + c));
         // For text "aB" the patterns accept "aBc" (prefix), "aXB" (a then B with a gap), "xaB"
         // (anywhere). The lower-cased forms of these patterns also let "AxB" match through its
         // lower-cased copy "axb".
         matchPatterns = ImmutableList.<Pattern>builder()
               .add(Pattern.compile(Joiner.on("").join(splitText) + ".*"))
               .add(Pattern.compile(Joiner.on("").join(splitLowerCaseText) + ".*"))
               .add(Pattern.compile(Joiner.on(".*").join(splitText) + ".*"))
               .add(Pattern.compile(Joiner.on(".*").join(splitLowerCaseText) + ".*"))
               .add(Pattern.compile(".*" + Joiner.on(".*").join(splitText) + ".*"))
               .add(Pattern.compile(".*" + Joiner.on(".*").join(splitLowerCaseText) + ".*"))
               .build();
      }
   }
   //------------------------------------------------------------------------------------------------
   public boolean isMatchingCompletion(String elementName)
   //------------------------------------------------------------------------------------------------
   {
      // Empty text is checked first because matchPatterns is empty then, and the loop would
      // otherwise reject every name.
      if (textIsEmpty)
         return true;
      String safeElementName = Strings.nullToEmpty(elementName);
      String lowerCaseElementName = safeElementName.toLowerCase();

      // Each pattern is tried on the name as given and then on its lower-cased copy; the first
      // success ends the search, so the result is true if any of the twelve checks passes.
      for (Pattern matchPattern : matchPatterns)
         if (matchPattern.matcher(safeElementName).matches())
            return true;
         else if (matchPattern.matcher(lowerCaseElementName).matches())
            return true;
      return false;
   }
   //------------------------------------------------------------------------------------------------
   public ImmutableList<Pattern> getMatchPatterns()
   //------------------------------------------------------------------------------------------------
   {
      // Returns the patterns in strict-to-loose order, or an empty list when the text was null or
      // empty.
      return matchPatterns;
   }
}
