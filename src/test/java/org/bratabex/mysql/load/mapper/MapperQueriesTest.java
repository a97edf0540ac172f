/*
 * Runs the mapper queries directly against the sample schema. The queries discover databases,
 * tables and fields with their display labels, list hospitals with regions and product flags, and
 * fetch doctors and IM records by id or update time. Each query names its database explicitly.
 */
package org.bratabex.mysql.load.mapper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Comparator;
import java.util.List;

import org.bratabex.mysql.example.SampleDatabaseTest;
import org.bratabex.mysql.load.DataLoader;
import org.bratabex.mysql.load.EmrField;
import org.bratabex.mysql.load.HospitalInfo;
import org.bratabex.mysql.load.ImDoctor;
import org.bratabex.mysql.load.ImRecord;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

class MapperQueriesTest extends SampleDatabaseTest {

    @Autowired
    private DataLoader dataLoader;

    @Autowired
    private EmrDataSourceMapper emrDataSourceMapper;

    @Autowired
    private DataLoadMapper dataLoadMapper;

    @BeforeEach
    void bind() {
        // Each test starts bound to SAMPLE. The hospital test rebinds on purpose to show the query
        // ignores the binding.
        dataLoader.refreshDbContext(SAMPLE);
    }

    @Test
    void discoversDatabasesTablesAndFields() {
        // A fragment from inside the name is enough, and the call returns only SAMPLE.
        assertEquals(List.of(SAMPLE), emrDataSourceMapper.selectAllDatabases("ratabex_samp"));
        assertEquals("就诊信息", emrDataSourceMapper.tablesByDatabase(SAMPLE).stream()
                .filter(t -> t.getTableName().equals("YZ01_JZXX")).findFirst().orElseThrow().getTableDisplayName());
        EmrField field = emrDataSourceMapper.findAllFieldsInDatabase(SAMPLE).stream()
                .filter(f -> f.getTableName().equals("YZ01_JZXX") && f.getFieldName().equals("JZKSSJ")).findFirst().orElseThrow();
        assertEquals("就诊开始时间", field.getFieldDisplayName());
        assertEquals(2, field.getDisplayOrder());
        assertEquals("datetime", field.getDataType());
    }

    @Test
    void selectsHospitalsAfterAnIdWithTheirRegionsAndPermissions() {
        // the query names its database: the thread may be bound to another
        dataLoader.refreshDbContext("information_schema");
        // Passing id 1 returns the hospitals with larger ids: 2, 3 and 4.
        List<HospitalInfo> hospitals = emrDataSourceMapper.selectFreshHospitals(SAMPLE, 1);
        // Sorting first keeps the assertions independent of the order the query returns.
        hospitals.sort(Comparator.comparing(HospitalInfo::getId));
        assertEquals(List.of(2, 3, 4), hospitals.stream().map(HospitalInfo::getId).toList());
        HospitalInfo city = hospitals.get(0);
        assertEquals(List.of("City Hospital", "Zhejiang", "330000", "Hangzhou", "330100", "Xihu", "330106"), List.of(city.getTitle(),
                city.getProvName(), city.getProvCode(), city.getCityName(), city.getCityCode(), city.getAreaName(), city.getAreaCode()));
        assertTrue(city.getProductSecEnabled());
        assertTrue(city.getProductNgEnabled());
        HospitalInfo town = hospitals.get(1);
        // A hospital without a region gets null names, while its product flags read false rather
        // than null.
        assertNull(town.getProvName());
        assertFalse(town.getProductSecEnabled());
        assertFalse(hospitals.get(2).getProductSecEnabled());

        // Hospitals 3 and 4 are the ones this query returns.
        assertEquals(List.of(3, 4), emrDataSourceMapper.selectNotUnionHospitals(SAMPLE));
    }

    @Test
    void selectsTheDoctorsNamed() {
        // The ids go in as one comma-separated string, and doctors 1 and 3 come back in that
        // order.
        List<ImDoctor> doctors = emrDataSourceMapper.selectDoctorByIds(SAMPLE, "1,3");
        assertEquals(List.of(1L, 3L), doctors.stream().map(ImDoctor::getDoctorId).toList());
        assertEquals("Dr. Sun", doctors.get(1).getNickName());
        assertEquals("13800000003", doctors.get(1).getPhone());
    }

    @Test
    void selectsImRecordsCreatedAfterAnIdOrUpdatedInATimeRange() {
        // The table name is a parameter. Id 2 yields the records created after it: 3 and 4.
        List<ImRecord> created = dataLoadMapper.selectImRecordCreatesById(SAMPLE, "im_record", 2L);
        assertEquals(List.of(3L, 4L), created.stream().map(ImRecord::getId).toList());
        assertEquals("b3", created.get(0).getBaseId());
        assertEquals(3, created.get(0).getHospitalId());

        // With id 3 and this update-time window, records 2 and 3 come back, and record 4 is
        // absent.
        List<ImRecord> updated = dataLoadMapper.selectImRecordUpdatesByIdAndUpdateTime(SAMPLE, "im_record", 3L,
                "2026-01-01 10:00:00", "2026-01-03 10:00:00");
        assertEquals(List.of(2L, 3L), updated.stream().map(ImRecord::getId).toList());
    }
}
