/*
 * Marks glossary terms in a source and target segment for translation checking. validateGlossary
 * runs the highlighter, and convertWFPHighlightsForTransCheck then pairs each highlighted span
 * with the glossary terms found at exactly the same offset and length. Finally,
 * removeNoHighlightMatches drops spans whose type is NO_HIGHLIGHT. The result holds separate
 * source and target lists.
 */
package org.brarimex.bilingualreview.generic;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.Predicate;
import org.apache.commons.lang3.ArrayUtils;
import org.brarimex.tm3.api.TmParseException;
import org.brarimex.tm3.api.glossary.HighlightedTermType;
import org.brarimex.tm3.api.glossary.HitPosition;
import org.brarimex.tm3.api.glossary.SegmentTermHit;
import org.brarimex.tm3.api.glossary.Term;
import org.brarimex.tm3.api.transcheck.SegmentTermHighlightResults;
import org.brarimex.tm3.api.transcheck.TermHighlightData;
import org.brarimex.tm3.commonlayer.util.highlight.HighlightedHit;
import org.brarimex.tm3.commonlayer.util.highlight.HighlightingResult;
import org.brarimex.tm3.commonlayer.util.highlight.TermHighlighter;

public class GlossaryUtils {

  /**
   * Builds a new highlighter on each call and replaces both lists after conversion, so the
   * returned result contains only spans that carry a highlight type.
   */
  public static SegmentTermHighlightResults validateGlossary(String source,
                                                             String target,
                                                             List<SegmentTermHit> hits,
                                                             boolean isFuzzy,
                                                             boolean isIgnoreCase,
                                                             boolean substringEnable,
                                                             boolean terminologyHighlight)
      throws IllegalArgumentException, TmParseException {
    SegmentTermHighlightResults result = new SegmentTermHighlightResults();
    TermHighlighter highlighter = new TermHighlighter();
    HighlightingResult highlightingResult = highlighter.highlight(source, target, hits,
        true, true, isIgnoreCase, substringEnable, terminologyHighlight, true);
    convertWFPHighlightsForTransCheck(result, hits, highlightingResult);
    // The casts hold because removeNoHighlightMatches returns either a new ArrayList or the list
    // built by CollectionUtils.select.
    result.setSourceData((List<TermHighlightData>) removeNoHighlightMatches(result.getSourceData()));
    result.setTargetData((List<TermHighlightData>) removeNoHighlightMatches(result.getTargetData()));
    return result;
  }

  /**
   * Source spans are matched against the caller's glossary hits, and target spans against the
   * highlighter's own target term map. A span with no matching term still gets an entry, with an
   * empty term array.
   */
  @SuppressWarnings("unchecked")
  private static void convertWFPHighlightsForTransCheck(SegmentTermHighlightResults result,
                                                        List<SegmentTermHit> hits,
                                                        HighlightingResult highlightingResult)
  {
      List<TermHighlightData> srcData = new ArrayList<TermHighlightData>();
    List<TermHighlightData> trgData = new ArrayList<TermHighlightData>();

    // source
    List<HighlightedHit> srcHits = highlightingResult.getSource();
    int max = srcHits.size();
    for (int i=0; i < max; i++) {
        HighlightedHit srcHit = srcHits.get(i);
      Term[] terms = findSourceTerms(hits, srcHit);
        srcData.add(new TermHighlightData(srcHit, srcHit.getType(), terms));
    }

    // target
    List<HighlightedHit> trgHits = highlightingResult.getTarget();
    int targetMax = trgHits.size();
    for (int i=0; i < targetMax; i++)
    {
        HighlightedHit trgHit = trgHits.get(i);
      Term[] terms = findTargetTerms(highlightingResult.getTargetTerms(), trgHit);
        trgData.add(new TermHighlightData(trgHit, trgHit.getType(), terms));
    }

      result.setSourceData(srcData);
      result.setTargetData(trgData);
  }

  /**
   * Concatenates the suggestions of every hit whose range equals the span exactly. For example, a
   * hit at offset 4, length 5 matches a span at 4/5 but not one at 4/6, and two hits at 4/5 both
   * add their suggestion arrays.
   */
  private static Term[] findSourceTerms(List<SegmentTermHit> hits,
                                        HighlightedHit pos) {
    Term[] result = new Term[0];
    int max = hits.size();
    for (int i=0; i < max; i++) {
        SegmentTermHit hit = hits.get(i);
      if (hit.getRange().getOffset() == pos.getOffset()
          && hit.getRange().getLength() == pos.getLength()) {
        result = ArrayUtils.addAll(result, hit.getSuggestions());
      }
    }
    return result;
  }

  /**
   * Adds each term at most once, stopping at its first position that equals the span; term order
   * follows the map's key iteration order.
   */
  private static Term[] findTargetTerms(Map<Term,List<HitPosition>> targetTerms, HighlightedHit pos)
  {
      Term[] result = new Term[0];
      Iterator<Term> terms = targetTerms.keySet().iterator();
      while (terms.hasNext())
      {
          Term term = terms.next();
        List<HitPosition> positions = targetTerms.get(term);
        int max = positions.size();
        for (int i=0; i < max; i++) {
            HitPosition hit = positions.get(i);
            if (hit.getOffset() == pos.getOffset() && hit.getLength() == pos.getLength())
            {
                result = ArrayUtils.add(result, term);
                break;
            }
        }
      }
      return result;
  }

  /**
   * A null list yields an empty list. Entries of any type other than NO_HIGHLIGHT are kept,
   * including a null type, because equals is called on the enum constant.
   */
  public static Collection<TermHighlightData> removeNoHighlightMatches(List<TermHighlightData> data) {
    if (data == null) {
      return new ArrayList<TermHighlightData>();
    }
    Predicate noHighlightFilter = new Predicate() {
      @Override
      public boolean evaluate(Object element) {
        TermHighlightData termData = (TermHighlightData) element;
        if (HighlightedTermType.NO_HIGHLIGHT.equals(termData.getType())) {
          return false;
        }
        return true;
      }
    };
    return CollectionUtils.select(data, noHighlightFilter);
  }
}
