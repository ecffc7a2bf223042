/*
 * Splits text into n-grams and finds keyword or alias occurrences among them. For text not judged
 * English, getNGram and getNGramHasIndex build one entry per length, from the full text length
 * down to minN, using a new NGram instance for each length. Text judged English by
 * LanguageDetectorUtil is split on spaces instead and grouped by word length. matchNgram then
 * takes the indexed map, looks up the n-grams of each candidate's length and reports type, content
 * and start and end positions.
 */
package kd.ai.chatbi.recallengine.common.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.util.StringUtils;

/**
 * 将字符串按N元切分
 */
public class NGram {

    /**
     * Characters that break an indexed n-gram: each char of a window is looked up here as a
     * one-character string, and a hit drops the whole window.
     */
    public static final List<String> CONNECT_WORDS = Arrays.asList("的", "得", "地", "吗", "和", "以及", "还有", " ", "?", "？", "!", "！", ".", "。", ",", "，", "\n");
    /**
     * Window length in characters used by the instance methods.
     */
    private int n;

    public NGram(int n) {
        this.n = n;
    }

    /**
     * generateNGram
     *
     * @param text
     * @return nGram 词：词频 的map
     */
    public Map<String, Integer> defaultGenerateNGrams(String text) {
        // Insertion-ordered, so n-grams keep the order of their first appearance.
        Map<String, Integer> nGrams = new LinkedHashMap<>(16);
        char[] words = text.toCharArray();
        // Slides a window of n chars, e.g. n=2 on "销售额" gives 销售 and 售额; for text shorter than n
        // the loop does not run and the map is empty.
        for (int i = 0; i <= words.length - n; i++) {
            StringBuilder nGramBuilder = new StringBuilder();
            for (int j = 0; j < n; j++) {
                char word = words[i + j];
                nGramBuilder.append(word);
            }
            // Trimmed before counting, so a window like "售 " counts together with "售".
            String nGram = nGramBuilder.toString().trim();
            nGrams.put(nGram, nGrams.getOrDefault(nGram, 0) + 1);
        }
        return nGrams;
    }

    /**
     * generateNGram
     *
     * @param text
     * @return key, startIndex, endIndex
     */
    public List<Object[]> defaultGenerateNGrams2(String text) {
        List<Object[]> nGrams = new ArrayList<>();
        char[] words = text.toCharArray();
        // Each element is {text, start, inclusive end}; e.g. n=2 on "销的售" keeps nothing, since
        // both windows contain the connect word 的.
        for (int i = 0; i <= words.length - n; i++) {
            StringBuilder nGramBuilder = new StringBuilder();
            for (int j = 0; j < n; j++) {
                char word = words[i + j];
                if (CONNECT_WORDS.contains(String.valueOf(word))) {
                    nGramBuilder = null;
                    break;
                }
                nGramBuilder.append(word);
            }
            if (null != nGramBuilder) {
                String nGram = nGramBuilder.toString();
                if (!nGram.startsWith(" ") && !nGram.endsWith(" ")) {
                    Object[] obj = new Object[3];
                    obj[0] = nGram;
                    obj[1] = i;
                    // End index is inclusive (i + n - 1), unlike the exclusive end used by the
                    // English and single-character variants.
                    obj[2] = i + n - 1;
                    nGrams.add(obj);
                }
            }
        }
        return nGrams;
    }

    /**
     * generate english N-grams
     *
     * @param text
     * @return
     */
    public static Map<Integer, Map<String, Integer>> generateNGramsEn(String text) {
        Map<Integer, Map<String, Integer>> result = new LinkedHashMap<>(16);
        // Words are grouped by length, and each inner map counts how often a word occurs; getNGram
        // collapses whitespace first, so only a leading space yields an empty word under key 0.
        String[] texts = text.split(" ");
        for (String s : texts) {
            Map<String, Integer> nGrams = result.getOrDefault(s.length(), new LinkedHashMap<>(16));
            String nGram = s.trim();
            nGrams.put(nGram, nGrams.getOrDefault(nGram, 0) + 1);
            result.put(s.length(), nGrams);
        }
        return result;
    }

    /**
     * generate english N-grams
     *
     * @param text
     * @return
     */
    public static Map<Integer, List<Object[]>> generateNGramsEn2(String text) {
        Map<Integer, List<Object[]>> result = new LinkedHashMap<>(16);
        String[] texts = text.split(" ");
        // fromIndex tracks where the current word starts and advances by word length plus one
        // separator, so repeated words get their own positions; "to be to" gives "to" at 0 and at
        // 6.
        int fromIndex = 0;
        for (String s : texts) {
            List<Object[]> nGrams = result.getOrDefault(s.length(), new ArrayList<>());
            String nGram = s.trim();
            Object[] ng = new Object[3];
            ng[0] = nGram;
            ng[1] = text.indexOf(nGram, fromIndex);
            // End is exclusive: start plus word length.
            ng[2] = text.indexOf(nGram, fromIndex) + nGram.length();
            nGrams.add(ng);
            result.put(s.length(), nGrams);
            fromIndex += s.length() + 1;
        }
        return result;
    }


    /**
     * Defaults minN to 2, so no length-1 n-grams are built for multi-character non-English text.
     */
    public static Map<Integer, Map<String, Integer>> getNGram(String content) {
        return getNGram(content, 2);
    }

    public static Map<Integer, List<Object[]>> getNGramHasIndex(String content) {
        return getNGramHasIndex(content, 2);
    }

    /**
     * 生成minN->content.length的nGram
     *
     * @param content
     * @return
     */
    public static Map<Integer, Map<String, Integer>> getNGram(String content, int minN) {
        // Language is judged before whitespace is collapsed; the collapsed text is what gets
        // split.
        boolean isEn = LanguageDetectorUtil.isEnglish(content);
        content = content.replaceAll("\\s+", " ");
        Map<Integer, Map<String, Integer>> ngrams = new LinkedHashMap<>();
        // A single character becomes one entry of length 1, whatever its language.
        if (1 == content.length()) {
            Map<String, Integer> ngramMap = new LinkedHashMap<>();
            ngramMap.put(content, 1);
            ngrams.put(1, ngramMap);
        } else if (isEn) {
            ngrams = generateNGramsEn(content);
        } else {
            // Longest first: "销售额" with minN 2 gives key 3 with {销售额:1}, then key 2 with {销售:1,
            // 售额:1}. Content shorter than minN, including an empty string, adds nothing.
            for (int i = content.length(); i >= minN; i--) {
                NGram ngram = new NGram(i);
                Map<String, Integer> ngramMap = ngram.defaultGenerateNGrams(content);
                ngrams.put(i, ngramMap);
            }
        }
        return ngrams;
    }

    public static Map<Integer, List<Object[]>> getNGramHasIndex(String content, int minN) {
        // Unlike getNGram, whitespace is not collapsed here, so positions refer to the original
        // content.
        boolean isEn = LanguageDetectorUtil.isEnglish(content);
        Map<Integer, List<Object[]>> ngrams = new LinkedHashMap<>();
        if (1 == content.length()) {
            List<Object[]> ngramMap = new ArrayList<>();
            ngramMap.add(new Object[]{content, 0, content.length()});
            ngrams.put(1, ngramMap);
        } else if (isEn) {
            ngrams = generateNGramsEn2(content);
        } else {
            for (int i = content.length(); i >= minN; i--) {
                NGram ngram = new NGram(i);
                List<Object[]> ngramMap = ngram.defaultGenerateNGrams2(content);
                //过滤完停用词后，这里样本可能会为0
                if (ngramMap.size() > 0) {
                    ngrams.put(i, ngramMap);
                }
            }
        }
        return ngrams;
    }


    /**
     * Finds where the keyword and each comma-separated alias occur, using an nGram map built by
     * getNGramHasIndex from the same content. Each result map holds type (ALIAS or VALUE),
     * content, startIndex and endIndex; an empty keyword yields an empty list.
     */
    public static List<Map<String, Object>> matchNgram(String content, Map<Integer, List<Object[]>> nGram, String keyword, String alias, boolean ignoreCase) {
        if (StringUtils.isEmpty(keyword)) {
            return Collections.emptyList();
        }
        Map<String, String> matchKeyword = new HashMap<>(2);
        if (StringUtils.isNotEmpty(alias)) {
            for (String s : alias.split(",")) {
                matchKeyword.put(s, "ALIAS");
            }
        }
        // Put after the aliases, so an alias equal to the keyword is labelled VALUE.
        matchKeyword.put(keyword, "VALUE");
        // 按长度从长到短匹配
        List<String> sortMatchKey = matchKeyword.keySet().stream().sorted((a, b) -> Integer.compare(b.length(), a.length())).collect(Collectors.toList());
        List<Map<String, Object>> result = new ArrayList<>(4);
        for (String smk : sortMatchKey) {
            // One-character candidates need the length-1 entries, which exist only when content is
            // one character, minN is 1, or an English word has one letter.
            if (smk.length() == 1) {
                List<Object[]> singleNGram = nGram.get(smk.length());
                if (content.contains(smk) && null != singleNGram) {
                    List<Map<String, Object>> rs = singleNGram.stream().filter(n -> n[0].equals(smk)).map(n -> {
                        Map<String, Object> resultMap = new HashMap<>(4);
                        resultMap.put("type", matchKeyword.get(smk));
                        resultMap.put("content", smk);
                        resultMap.put("startIndex", n[1]);
                        resultMap.put("endIndex", n[2]);
                        return resultMap;
                    }).collect(Collectors.toList());
                    result.addAll(rs);
                }
                continue;
            }
            List<Object[]> contentNGram = nGram.get(smk.length());
            if (null == contentNGram) {
                continue;
            }
            for (Object[] cno : contentNGram) {
                String cn = (String) cno[0];
                if (1 == cn.length() && smk.contains(cn)) {
                    Map<String, Object> resultMap = new HashMap<>(4);
                    resultMap.put("type", matchKeyword.get(cn));
                    resultMap.put("content", smk);
                    resultMap.put("startIndex", cno[1]);
                    resultMap.put("endIndex", cno[2]);
                    result.add(resultMap);
                }
                // With ignoreCase, the candidate "Sales" matches the n-gram "sales", and content
                // records the text as it appears in the content.
                if (cn.equals(smk) || (ignoreCase && cn.equalsIgnoreCase(smk))) {
                    Map<String, Object> resultMap = new HashMap<>(4);
                    resultMap.put("type", matchKeyword.get(smk));
                    resultMap.put("content", cn);
                    resultMap.put("startIndex", cno[1]);
                    resultMap.put("endIndex", cno[2]);
                    result.add(resultMap);
                }
            }
        }
        return result;
    }

}
