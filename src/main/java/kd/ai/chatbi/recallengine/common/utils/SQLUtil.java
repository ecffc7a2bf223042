/*
 * Runs parameterized SQL through the platform DB layer and turns each result row into a
 * LinkedHashMap, in which keys follow the order of the requested field names. Rows are returned in
 * the order the result set gives them.
 */
package kd.ai.chatbi.recallengine.common.utils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.ai.chatbi.recallengine.common.constant.RecallConstant;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.util.CollectionUtils;

public class SQLUtil {

    /**
     * Runs on the route named by routeKey. A null or empty field list means every column of the
     * result set, named as the result-set metadata reports them.
     */
    public static List<Map<String, Object>> queryData(String routeKey, String sql, List<String> fields, Object[] params) {
        return DB.query(DBRoute.of(routeKey), sql, params, rs -> {
            List<String> newFields = fields;
            // 未指定字段时取结果集的全部列
            if (CollectionUtils.isEmpty(fields)) {
                newFields = new ArrayList<>(16);
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                    newFields.add(rs.getMetaData().getColumnName(i));
                }
            }
            List<Map<String, Object>> result = new ArrayList<>(16);
            while (rs.next()) {
                Map<String, Object> row = new LinkedHashMap<>(newFields.size());
                for (String field : newFields) {
                    // Each value is read by column name, so every name in the list must match a
                    // column label in the query.
                    row.put(field, rs.getObject(field));
                }
                result.add(row);
            }
            return result;
        });
    }

    /**
     * Uses the fixed recall route. fields must not be null because its size is read for every row;
     * an empty list gives one empty map per row.
     */
    public static List<Map<String, Object>> queryData(String sql, List<String> fields, Object[] params) {
        return DB.query(RecallConstant.DB_ROUTE, sql, params, rs -> {
            List<Map<String, Object>> result = new ArrayList<>(16);
            while (rs.next()) {
                Map<String, Object> row = new LinkedHashMap<>(fields.size());
                for (String field : fields) {
                    row.put(field, rs.getObject(field));
                }
                result.add(row);
            }
            return result;
        });
    }

    public static boolean execute(String sql, Object[] params) {
        // Returns the boolean result of DB.execute on the recall route.
        return DB.execute(RecallConstant.DB_ROUTE, sql, params);
    }
}
