// Stand-in for the host platform's entity reader: an entity's record is the first row of the
// table of that name in the aidb database.
package kd.bos.servicehelper;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

    public static DynamicObject loadSingle(String entityName, QFilter[] filters) {
        // Filters are ignored here, unlike the platform's loadSingle, which returns the record
        // they match.
        return DB.query(DBRoute.of("aidb"), String.format("SELECT TOP 1 * FROM %s", entityName), new Object[0], rs -> {
            if (!rs.next()) {
                return null;
            }
            Map<String, Object> values = new LinkedHashMap<>();
            for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                values.put(rs.getMetaData().getColumnLabel(i).toLowerCase(), rs.getObject(i));
            }
            return new DynamicObject(values);
        });
    }
}
