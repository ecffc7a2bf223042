/*
 * Shared constants for the recall engine: the database route and key, format templates for
 * per-agent vector names and table names, cache keys, the list of config entry names, and a
 * default versioned search configuration as a JSON string.
 */
package kd.ai.chatbi.recallengine.common.constant;

import java.util.Arrays;
import java.util.List;

import kd.bos.db.DBRoute;

public class RecallConstant {

    public static final DBRoute DB_ROUTE = DBRoute.of("aidb");

    public static final String CBI_DB_KEY = "aidb";

    public static final String CBI_AGENT_VECTOR = "agent_%s_%s";

    public static final String CBI_TABLE_NAME = "t_cbi_r_%s";

    public static final String CACHEKEY = "gai_cbi";
    public static final String INDEXSERVICE = "indexservice";

    public static final String CACHE_TABLE_DATA = "table_data";

    public static final String GAI_CBI_CONFIG = "gai_cbi_config";

    public static final List<String> CONFIGS = Arrays.asList(INDEXSERVICE, "url", "model", "auth", "auth_type", "dimension");

    /**
     * JSON default holding version 1 and a config of topK 50, threshold -1 and searchType 1.
     */
    public static final String VERSION_CONFIG = "{\"version\":1,\"config\":{\"topK\":50,\"threshold\":-1,\"searchType\":1}}";

    public static final String KEYWORDS_CACHE_KEY = "recall_keywords_cache";
}
