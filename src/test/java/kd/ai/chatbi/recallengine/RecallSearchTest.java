/*
 * Tests recall search end to end over one index, s_sales, which is written once for the whole
 * class. writeIndex loads cities and products as dimensionValue with INIT and a sales measure as
 * nameConfig with APPEND, then waits until both types are vectorized, so every test can rely on
 * text and vector matches. The helpers flatten results by type. The tests cover keyword, alias,
 * fuzzy and system-config text matches, token exclusion, merging with vector hits, topK,
 * threshold, value-type limits, search types and the similarity-close switch.
 */
package kd.ai.chatbi.recallengine;

import com.alibaba.fastjson.JSON;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.ai.chatbi.recallengine.common.entity.MatchResultDTO;
import kd.ai.chatbi.recallengine.common.entity.RecallResultDTO;
import kd.ai.chatbi.recallengine.common.entity.RecallSearchDTO;
import kd.ai.chatbi.recallengine.service.RecallService;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static kd.ai.chatbi.recallengine.RecallTestSupport.awaitStatus;
import static kd.ai.chatbi.recallengine.RecallTestSupport.configure;
import static kd.ai.chatbi.recallengine.RecallTestSupport.list;
import static kd.ai.chatbi.recallengine.RecallTestSupport.writes;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class RecallSearchTest {

    /**
     * Static because BeforeAll writes the index once and all tests share it, so the tests only
     * read from it.
     */
    private static RecallService service;

    @BeforeAll
    static void writeIndex() throws Exception {
        service = RecallTestSupport.service();
        configure(RecallTestSupport.KINGDEE);
        service.write("s_sales", writes("[{\"type\":\"dimensionValue\",\"operationType\":\"INIT\",\"value\":["
                + "{\"valueType\":\"city\",\"content\":[{\"id\":\"1\",\"keyword\":\"北京\",\"alias\":\"京城,首都\",\"extend\":\"{\\\"code\\\":\\\"BJ\\\"}\"},"
                + "{\"id\":\"2\",\"keyword\":\"上海\",\"alias\":\"沪\"},{\"id\":\"3\",\"keyword\":\"广州市\",\"alias\":\"羊城\"}]},"
                + "{\"valueType\":\"product\",\"content\":[{\"id\":\"p1\",\"keyword\":\"笔记本电脑\"},{\"id\":\"p2\",\"keyword\":\"手机\"}]}]},"
                + "{\"type\":\"nameConfig\",\"operationType\":\"APPEND\",\"value\":[{\"valueType\":\"measure\",\"content\":[{\"id\":\"m1\",\"keyword\":\"销售额\"}]}]}]"));
        // Vector searches need both types vectorized, so setup waits for status 1 on each type.
        awaitStatus(service, "s_sales", "dimensionValue", "1");
        awaitStatus(service, "s_sales", "nameConfig", "1");
    }

    private static RecallResultDTO search(String requestJson) {
        return service.search(JSON.parseObject(requestJson, RecallSearchDTO.class));
    }

    /**
     * Flattens every group of one type into its rows, dropping the value-type grouping.
     */
    private static List<MatchResultDTO.ContentDTO> contents(List<MatchResultDTO> matches, String type) {
        return matches.stream().filter(m -> type.equals(m.getType())).flatMap(m -> m.getValue().stream())
                .flatMap(v -> v.getContent().stream()).collect(Collectors.toList());
    }

    private static List<String> ids(List<MatchResultDTO> matches, String type) {
        // The ids are sorted so that assertions do not depend on the order of results.
        return contents(matches, type).stream().map(MatchResultDTO.ContentDTO::getId).sorted().collect(Collectors.toList());
    }

    @Test
    void textSearchFindsKeywordsAliasesAndFuzzyMatchesWithinTypesAndTokens() {
        RecallResultDTO result = search("{\"indexName\":\"s_sales\",\"content\":\"北京和羊城的笔记本销售额\",\"similarityMatch\":false,"
                + "\"types\":[\"dimensionValue\"],\"tokens\":[{\"startIndex\":9,\"endIndex\":12}]}");

        List<MatchResultDTO.ContentDTO> exact = contents(result.getExactMatch(), "dimensionValue");
        // 北京 matches row 1 by its keyword and 羊城 matches row 3 by its alias; 广州市 itself does not
        // appear in the question.
        assertEquals(list("1", "3"), ids(result.getExactMatch(), "dimensionValue"));
        MatchResultDTO.ContentDTO alias = exact.stream().filter(c -> "3".equals(c.getId())).findFirst().get();
        // An alias match reports ALIAS, the alias text and its span, 3 to 4.
        assertEquals(list("ALIAS", "羊城", "3", "4"), list(alias.getMatchType(), alias.getText(), "" + alias.getStartIndex(), "" + alias.getEndIndex()));
        // The extend text written as JSON comes back as an object.
        assertEquals("BJ", exact.stream().filter(c -> "1".equals(c.getId())).findFirst().get().getExtend().getString("code"));

        MatchResultDTO.ContentDTO fuzzy = contents(result.getSimilarityMatch(), "dimensionValue").get(0);
        // 笔记本 is part of 笔记本电脑, so with similarity off it comes back as a fuzzy text similarity
        // with score 0.6, not as an exact match.
        assertEquals(list("p1", "笔记本", "0.6"), list(fuzzy.getId(), fuzzy.getText(), "" + fuzzy.getScore()));
        // 销售额 lies in the selected tokens and nameConfig is not asked for
        assertTrue(contents(result.getExactMatch(), "nameConfig").isEmpty());
    }

    @Test
    void textSearchReturnsSystemConfigKeywordAliasAndPatternMatches() {
        RecallResultDTO result = search("{\"indexName\":\"s_sales\",\"content\":\"今年和上年及2023年北京\",\"similarityMatch\":false,"
                + "\"types\":[\"dimensionValue\",\"systemConfig\"]}");

        List<String> found = contents(result.getExactMatch(), "systemConfig").stream()
                .map(c -> c.getKeyword() + "/" + c.getMatchType() + "/" + c.getText() + "/" + c.getStartIndex() + "-" + c.getEndIndex())
                .sorted().collect(Collectors.toList());
        // Sorted results: 今年 hits its keyword at 0-1, 上年 hits an alias of 去年 at 3-4, and 2023年 is
        // reported under 年份 at 6-10, covering five characters.
        assertEquals(list("今年/VALUE/今年/0-1", "去年/ALIAS/上年/3-4", "年份/ALIAS/2023年/6-10"), found);
        // System configs are matched alongside indexed rows, so 北京 still appears.
        assertEquals(list("1"), ids(result.getExactMatch(), "dimensionValue"));
    }

    @Test
    void similaritySearchMergesVectorHitsWithTextMatches() {
        RecallResultDTO result = search("{\"indexName\":\"s_sales\",\"content\":\"北京笔记本\",\"types\":[\"dimensionValue\"]}");

        // Row 1 is an exact match and is absent from the similarity list, so an exact hit is not
        // repeated there, while p1 scores highest for 笔记本.
        assertEquals(list("1"), ids(result.getExactMatch(), "dimensionValue"));
        List<MatchResultDTO.ContentDTO> similar = contents(result.getSimilarityMatch(), "dimensionValue");
        assertEquals("p1", similar.stream().max((a, b) -> Float.compare(a.getScore(), b.getScore())).get().getId());
        assertTrue(similar.stream().noneMatch(c -> "1".equals(c.getId())));
    }

    @Test
    void similaritySearchAppliesTopKThresholdAndValueTypes() {
        // topK 1 keeps only the best hit.
        RecallResultDTO top = search("{\"indexName\":\"s_sales\",\"content\":\"笔记本电脑的价格\",\"topK\":1,\"exactMatch\":false,\"types\":[\"dimensionValue\"]}");
        assertEquals(list("p1"), ids(top.getSimilarityMatch(), "dimensionValue"));

        // No types are given, so every type is searched, and a threshold of 0.99 removes every
        // hit.
        RecallResultDTO threshold = search("{\"indexName\":\"s_sales\",\"content\":\"笔记本电脑的价格\",\"threshold\":0.99,\"exactMatch\":false}");
        assertTrue(threshold.getSimilarityMatch().isEmpty());

        RecallResultDTO cities = search("{\"indexName\":\"s_sales\",\"content\":\"笔记本电脑\",\"exactMatch\":false,"
                + "\"valueType\":{\"dimensionValue\":[\"city\"]}}");
        List<MatchResultDTO.ContentDTO> hits = contents(cities.getSimilarityMatch(), "dimensionValue");
        // The limit keeps dimensionValue to its three city rows, while nameConfig, which the map
        // does not name, still returns m1.
        assertEquals(3, hits.size());
        assertTrue(hits.stream().allMatch(c -> "city".equals(c.getValueType())));
        assertEquals(list("m1"), ids(cities.getSimilarityMatch(), "nameConfig"));
    }

    @Test
    void textAndHybridSearchTypesRankByTheQueryText() {
        // searchType 2 ranks by the query text, so only p2, the 手机 row, comes back.
        RecallResultDTO text = search("{\"indexName\":\"s_sales\",\"content\":\"手机\",\"searchType\":2,\"exactMatch\":false,\"types\":[\"dimensionValue\"]}");
        assertEquals(list("p2"), ids(text.getSimilarityMatch(), "dimensionValue"));

        RecallResultDTO hybrid = search("{\"indexName\":\"s_sales\",\"content\":\"手机\",\"searchType\":3,\"topK\":2,\"exactMatch\":false,\"types\":[\"dimensionValue\"]}");
        List<MatchResultDTO.ContentDTO> hits = contents(hybrid.getSimilarityMatch(), "dimensionValue");
        assertEquals(2, hits.size());
        assertEquals("p2", hits.stream().max((a, b) -> Float.compare(a.getScore(), b.getScore())).get().getId());
        // p2's hybrid score is above 1.0, so scores of this search type are not bounded by 1.
        assertTrue(hits.stream().filter(c -> "p2".equals(c.getId())).allMatch(c -> c.getScore() > 1.0f));
    }

    @Test
    void similarityCloseSettingLeavesTextMatchesAsSimilarities() {
        System.setProperty("cbi_recall_similarity_close", "true");
        try {
            RecallResultDTO result = search("{\"indexName\":\"s_sales\",\"content\":\"笔记本\",\"types\":[\"dimensionValue\"]}");
            // With the close switch on, the similarity list holds only text-derived matches, each
            // carrying its matched text 笔记本.
            assertEquals(list("p1"), ids(result.getSimilarityMatch(), "dimensionValue"));
            assertTrue(contents(result.getSimilarityMatch(), "dimensionValue").stream().allMatch(c -> Objects.equals("笔记本", c.getText())));
        } finally {
            // Cleared in finally because it is a process-wide property that other tests share.
            System.clearProperty("cbi_recall_similarity_close");
        }
        // Searching an index that was never written returns null, not an empty result.
        assertNull(search("{\"indexName\":\"s_missing\",\"content\":\"笔记本\"}"));
    }
}
