/*
 * Exercises DataLoader against the sample schema. The tests cover raw selects, counts and max
 * values, then full loads by main id or main row, where joined tables are nested or concatenated.
 * They also cover how a missing main record, an empty required table or an unreadable table fails
 * a load.
 */
package org.bratabex.mysql.load;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.List;
import java.util.Map;

import org.bratabex.mysql.dds.DbConnInfo;
import org.bratabex.mysql.dds.DbConnInfoFactory;
import org.bratabex.mysql.example.SampleDatabaseTest;
import org.bratabex.mysql.load.exception.MainInfoNotFoundException;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.BadSqlGrammarException;

class DataLoaderTest extends SampleDatabaseTest {

    @Autowired
    private DataLoader dataLoader;

    @Autowired
    private DbConnInfoFactory dbConnInfoFactory;

    /**
     * The cast is unchecked, so a value that is not a list of rows fails only where it is used.
     */
    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> rows(Map<String, Object> data, String key) {
        return (List<Map<String, Object>>) data.get(key);
    }

    @Test
    void selectsAndCountsInTheBoundDatabase() {
        // The SQL helpers run on whichever database is bound, so the test binds SAMPLE first.
        dataLoader.refreshDbContext(SAMPLE);
        assertEquals(List.of(Map.of("JZLSH", 1), Map.of("JZLSH", 3)),
                dataLoader.selectBySql("select JZLSH from YZ01_JZXX where JZKSSJ>='2020-01-01' order by JZLSH"));
        // The count is the number of rows the select returns, here records 1 and 3.
        assertEquals(2, dataLoader.countBySql("select JZLSH from YZ01_JZXX where JZKSSJ>='2020-01-01'"));
    }

    @Test
    void maxOfDateTimeIsEpochMillisOfNumberItsValueOfNothingNull() {
        dataLoader.refreshDbContext(SAMPLE);
        // The expected value is built in the JVM's default zone, so maxBySql turns a datetime into
        // epoch millis in that zone.
        long lastVisit = LocalDateTime.of(2022, 7, 3, 10, 15).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
        assertEquals(lastVisit, dataLoader.maxBySql("select max(JZKSSJ) from YZ01_JZXX"));
        // A numeric max comes back as a Long whatever the column alias.
        assertEquals(3L, dataLoader.maxBySql("select max(JZLSH) MAX_JZLSH from YZ01_JZXX"));
        // When no rows match, max is SQL NULL and the result is null.
        assertNull(dataLoader.maxBySql("select max(JZLSH) from YZ01_JZXX where JZLSH > 100"));
    }

    @Test
    void loadsTheMainRecordWithItsTablesJoinedAndConcatenated() {
        // No refreshDbContext call precedes this load, so loadByMainId binds the database itself
        // from the source type's config.
        Map<String, Object> data = dataLoader.loadByMainId("emr", SAMPLE, "1");
        assertEquals("Zhang San", ((Map<?, ?>) data.get("visit")).get("HZXM"));
        assertEquals("1", data.get("sourceId"));
        assertEquals(101, data.get(DataLoader.HOSP_ID_KEY));
        // read one by one
        assertEquals(2, rows(data, "YZ02_ZD").size());
        // read by the thread pool: the order items nested under their order, the exam report after the lab report
        List<Map<String, Object>> orders = rows(data, "YZ03_YZ");
        // The order items sit under each order row, and no top-level key holds them.
        assertEquals(2, rows(orders.get(0), "YZ04_YZMX").size());
        assertEquals("chest", rows(orders.get(1), "YZ04_YZMX").get(0).get("MXMC"));
        assertFalse(data.containsKey("YZ04_YZMX"));
        // The exam report rows follow the lab report rows in one list under the lab table's name.
        assertEquals(List.of("glucose 6.1 mmol/L", "chest clear"), rows(data, "YZ05_JYBG").stream().map(r -> r.get("BGMC")).toList());
        assertFalse(data.containsKey("YZ06_JCBG"));
        assertEquals("temperature 36.8", rows(data, "YZ07_HL").get(0).get("HLNR"));
    }

    @Test
    void failsForAMissingMainRecordOrAnEmptyRequiredTable() {
        assertThrows(MainInfoNotFoundException.class, () -> dataLoader.loadByMainId("emr", SAMPLE, "99"));
        // Record 2 exists but has no YZ02_ZD rows, and that table is required, so the load fails
        // with this message.
        RuntimeException e = assertThrows(IllegalArgumentException.class, () -> dataLoader.loadByMainId("emr", SAMPLE, "2"));
        assertEquals("指定表YZ02_ZD记录为空", e.getMessage());

        // a table that can't be read fails the load, read alone or by the thread pool
        LoadConfig config = new LoadConfig();
        // This config is built by hand: main table YZ01_JZXX keyed by JZLSH, with one join
        // matching the JZLSH columns.
        config.setMainTable("YZ01_JZXX");
        config.setMainColumn("JZLSH");
        LoadConfig.JoinTable join = new LoadConfig.JoinTable();
        join.setPrimaryColumn("JZLSH");
        join.setForeignColumn("JZLSH");
        config.setMainJoins(List.of(join));
        DbConnInfo conn = dbConnInfoFactory.getDbConnInfo(SAMPLE);
        join.setTableNames(List.of("YZ02_ZD", "YZ_MISSING"));
        // With these two tables, the missing table's grammar error surfaces unwrapped.
        assertThrows(BadSqlGrammarException.class, () -> dataLoader.loadByMainId(config, conn, "1"));
        join.setTableNames(List.of("YZ04_YZMX", "YZ05_JYBG", "YZ06_JCBG", "YZ_MISSING"));
        // With four tables, the same error arrives two causes deep inside an
        // IllegalStateException.
        e = assertThrows(IllegalStateException.class, () -> dataLoader.loadByMainId(config, conn, "1"));
        assertInstanceOf(BadSqlGrammarException.class, e.getCause().getCause());
    }

    @Test
    void loadsFromAGivenMainRow() {
        dataLoader.refreshDbContext(SAMPLE);
        Map<String, Object> mainRow = dataLoader.selectBySql("select * from YZ01_JZXX where JZLSH = 3").get(0);
        // loadByMainInfo starts from the given row, so sourceId and hospital id come from record 3
        // instead of a lookup.
        Map<String, Object> data = dataLoader.loadByMainInfo("emr", SAMPLE, mainRow);
        assertEquals("3", data.get("sourceId"));
        assertEquals(7, data.get(DataLoader.HOSP_ID_KEY));
        assertEquals("fracture", rows(data, "YZ02_ZD").get(0).get("ZDMC"));

        // with no alias the main row stands under the main table's name
        LoadConfig plain = new LoadConfig();
        plain.setMainTable("YZ01_JZXX");
        plain.setMainColumn("JZLSH");
        data = dataLoader.loadByMainInfo(plain, dbConnInfoFactory.getDbConnInfo(SAMPLE), mainRow);
        assertEquals(mainRow, data.get("YZ01_JZXX"));
        // The plain config sets no hospital, so HOSP_ID_KEY maps to nothing.
        assertNull(data.get(DataLoader.HOSP_ID_KEY));
    }
}
