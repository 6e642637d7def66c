/*
 * Binds one statement parameter; a null value is bound as SQL NULL.
 */
package kd.bos.xdb;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;

public class ParameterSetter {

    public static void set(PreparedStatement ps, Object value, int index) throws SQLException {
        if (value == null) {
            ps.setNull(index, Types.NULL);
        } else {
            ps.setObject(index, value);
        }
    }
}
