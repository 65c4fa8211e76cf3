/*
 * Tests BudgetValidatorPermission against a PostgreSQL database whose tables setUp rebuilds and
 * empties before each test. A company row's expense and project types and its budget start choose
 * how the available amount is read. A budget row carries twelve monthly details. Each test checks
 * that a nominal equal to the expected available amount passes and that a larger one is refused,
 * with expected amounts computed from today's month.
 */
package id.co.valroza.kmgi.bp.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.text.DecimalFormat;
import java.time.LocalDate;
import java.util.Collections;
import java.util.Map;

import javax.sql.DataSource;

import org.joget.apps.app.service.AppUtil;
import org.joget.apps.form.model.FormData;
import org.junit.Before;
import org.junit.Test;

import stubs.Platform;

/** Runs against the PostgreSQL server that the db.url, db.user and db.password settings name (this machine's by default). */
public class BudgetValidatorPermissionTest {

    /**
     * Prefix of the overrun form error, followed by the available amount in assertAvailable's
     * pattern, or by nothing when no amount could be read.
     */
    private static final String OVERRUN = "Budget yang di Sahre Melebihi Available Budget, Budget Available = ";

    private static final int MONTH = LocalDate.now().getMonthValue();

    private DataSource dataSource;

    private FormData data;

    @Before
    public void setUp() throws Exception {
        dataSource = Platform.setUpDataSource();
        try (Connection con = dataSource.getConnection(); Statement st = con.createStatement()) {
            // The scripts are read by relative path, so the working directory must hold db and
            // stubs; the deletes then clear rows left by earlier tests.
            st.execute(new String(Files.readAllBytes(Paths.get("db/schema.sql"))));
            st.execute(new String(Files.readAllBytes(Paths.get("stubs/to_char.sql"))));
            st.execute("delete from app_fd_kg_mst_company; delete from app_fd_kg_bp_create_budget; delete from app_fd_kg_bp_budget_detail");
        }
    }

    /** The budget period of today's month: calendar months for a januari start, else a budget year from April. */
    private static int period(String start) {
        // For any other start, April becomes period 1: April gives (4 + 8) % 12 + 1 = 1, March
        // gives 12 and January gives 10.
        return "januari".equals(start) ? MONTH : (MONTH + 8) % 12 + 1;
    }

    private void insert(String sql, String... values) throws Exception {
        try (Connection con = dataSource.getConnection(); PreparedStatement ps = con.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) {
                ps.setString(i + 1, values[i]);
            }
            ps.executeUpdate();
        }
    }

    private void company(String code, String expenseType, String projectType, String start) throws Exception {
        insert("insert into app_fd_kg_mst_company (id, c_company_code, c_type_expanse, c_type_project, c_start_periode_budget) values (?, ?, ?, ?, ?)",
                code, code, expenseType, projectType, start);
    }

    /** A budget whose period p holds 100 * p in its monthly details. */
    private void budget(String id, String type, String total, String yearly, String semester, String semesterFlag,
            String upToMonth, String upToMonthFlag) throws Exception {
        insert("insert into app_fd_kg_bp_create_budget (id, c_budget_type, c_total_amount, c_yearly_remaining, c_semesteran_remaining,"
                + " c_semesteran_flag, c_up_to_month_remaining, c_up_to_month_flag) values (?, ?, ?, ?, ?, ?, ?, ?)",
                id, type, total, yearly, semester, semesterFlag, upToMonth, upToMonthFlag);
        // Detail p holds 100 * p, so period 3 holds 300 and the twelve details add up to 7800.
        for (int p = 1; p <= 12; p++) {
            insert("insert into app_fd_kg_bp_budget_detail (id, c_parent_id, c_periode, c_amount) values (?, ?, ?, ?)",
                    id + "-" + p, id, String.valueOf(p), String.valueOf(100 * p));
        }
    }

    private static int sum(int from, int to) {
        // Arithmetic series of the detail amounts from one period to another: sum(1, 6) = 100 * 7
        // * 6 / 2 = 2100 and sum(7, 12) = 100 * 19 * 6 / 2 = 5700.
        return 100 * (from + to) * (to - from + 1) / 2;
    }

    /** The details of the half year that holds period p. */
    private static int semester(int p) {
        return p <= 6 ? sum(1, 6) : sum(7, 12);
    }

    private boolean validate(String company, String id, String... values) {
        data = new FormData();
        // With no value given nothing is submitted, so Platform hands the validator an empty value
        // array rather than an empty string.
        Map<String, String> submitted = values.length == 0 ? Collections.emptyMap() : Collections.singletonMap("amount", values[0]);
        return Platform.validate(new BudgetValidatorPermission(), "amount", Map.of("id", id, "company", company, "nominal", "amount"),
                submitted, data);
    }

    /** The nominal may reach the available amount and no further. */
    private void assertAvailable(String company, String id, double available) {
        // String.valueOf gives a double such as 2100.0, which must still pass, while half a unit
        // more must fail.
        assertTrue(company + " " + id, validate(company, id, String.valueOf(available)));
        assertFalse(company + " " + id, validate(company, id, String.valueOf(available + 0.5)));
        // The pattern groups thousands and drops trailing zeros, so 2100.0 shows as 2,100.
        assertEquals(Collections.singletonMap("amount", OVERRUN + new DecimalFormat("#,###.##").format(available)), data.getFormErrors());
    }

    @Test
    public void refusesANominalOverTheAvailableBudget() throws Exception {
        company("KMGI", "Tahunan", "Tahunan", "januari");
        budget("B1", "expense", "1500", null, null, null, null, null);
        assertFalse(validate("KMGI", "B1", "1500.5"));
        assertEquals(Collections.singletonMap("amount", OVERRUN + "1,500"), data.getFormErrors());
        assertTrue(validate("KMGI", "B1", "1500"));
        assertTrue(data.getFormErrors().isEmpty());
    }

    @Test
    public void readsThousandsSeparatorsAndRefusesANominalOrBudgetThatCannotBeRead() throws Exception {
        company("KMGI", "Tahunan", "Tahunan", "januari");
        budget("B1", "expense", "1500", null, null, null, null, null);
        budget("B2", "other", "1500", null, null, null, null, null);
        assertTrue(validate("KMGI", "B1", "1,500"));
        assertFalse(validate("KMGI", "B1", "1,500.5"));
        // no branch of the query matches the budget type, so there is no available amount
        assertFalse(validate("KMGI", "B2", "1"));
        assertEquals(Collections.singletonMap("amount", OVERRUN), data.getFormErrors());
        data = new FormData();
        // Here the nominal property names total, submitted empty, while the validated amount holds
        // x, and the refusal carries no amount.
        assertFalse(Platform.validate(new BudgetValidatorPermission(), "amount", Map.of("id", "B1", "company", "KMGI", "nominal", "total"),
                Map.of("amount", "x", "total", ""), data));
        assertEquals(Collections.singletonMap("amount", OVERRUN), data.getFormErrors());
    }

    @Test
    public void refusesAnEmptyOrMissingValue() {
        assertFalse(validate("KMGI", "B1", " "));
        assertEquals(Collections.singletonMap("amount", "Missing required value"), data.getFormErrors());
        assertFalse(validate("KMGI", "B1"));
        assertEquals(Collections.singletonMap("amount", "Missing required value"), data.getFormErrors());
    }

    @Test
    public void acceptsADashWithoutReadingTheDatabase() {
        // Clearing the application context that setUp installed leaves no data source to read, so
        // the dash has to be accepted before any lookup.
        AppUtil.setApplicationContext(null);
        assertTrue(validate("KMGI", "B1", "-"));
        assertTrue(data.getFormErrors().isEmpty());
    }

    @Test
    public void readsEachPeriodTypeOfTheBudgetsType() throws Exception {
        int p = period("januari");
        String[] types = {"Tahunan", "Bulanan", "Up to Month", "Semesteran"};
        // Tahunan expects the whole total, Bulanan the current period's detail, Up to Month the
        // details up to now, and Semesteran the current half year; in March these are 5000, 300,
        // 600 and 2100.
        double[] available = {5000, 100 * p, sum(1, p), semester(p)};
        budget("EXP", "expense", "5000", null, null, null, null, null);
        budget("PRO", "project", "5000", null, null, null, null, null);
        for (int i = 0; i < types.length; i++) {
            // the other budget type reads another period type, which gives another amount
            String other = types[(i + 1) % types.length];
            // E companies give expense budgets type i and project budgets the next type, and P
            // companies the reverse, so each type is checked from both budget kinds.
            company("E" + i, types[i], other, "januari");
            company("P" + i, other, types[i], "januari");
            assertAvailable("E" + i, "EXP", available[i]);
            assertAvailable("P" + i, "PRO", available[i]);
        }
    }

    @Test
    public void aStartOtherThanJanuariCountsPeriodsFromApril() throws Exception {
        company("APR", "Bulanan", "Bulanan", "april");
        budget("B1", "expense", "5000", null, null, null, null, null);
        // In July an April start gives period (7 + 8) % 12 + 1 = 4, so 400 is available.
        assertAvailable("APR", "B1", 100 * period("april"));
    }

    @Test
    public void anEmptyOrNullTextRemainingFallsBackToTheBudget() throws Exception {
        company("TH", "Tahunan", "Up to Month", "januari");
        int p = period("januari");
        String[] remaining = {"", "(null)"};
        for (int i = 0; i < remaining.length; i++) {
            budget("E" + i, "expense", "5000", remaining[i], null, null, null, null);
            budget("P" + i, "project", "5000", null, null, null, remaining[i], null);
            assertAvailable("TH", "E" + i, 5000);
            // Project budgets of this company read Up to Month, so the fallback is the sum of the
            // details up to now, 600 in March.
            assertAvailable("TH", "P" + i, sum(1, p));
        }
        budget("E", "expense", "5000", "1200", null, null, null, null);
        assertAvailable("TH", "E", 1200);
    }

    @Test
    public void aStaleFlagRecountsTheRemainingAndACurrentOneKeepsIt() throws Exception {
        int p = period("januari");
        // The current half year's flag, its month numbers written together.
        String half = p <= 6 ? "123456" : "789101112";
        company("SM", "Semesteran", "Up to Month", "januari");
        budget("SEM-STALE", "expense", "5000", null, "1000", "old", null, null);
        budget("SEM-NOW", "expense", "5000", null, "1000", half, null, null);
        budget("UP-STALE", "project", "5000", null, null, null, "1000", "old");
        budget("UP-NOW", "project", "5000", null, null, null, "1000", String.valueOf(p));
        // A stale Semesteran flag ignores the stored 1000 and recounts the half year's details,
        // 2100 in the first half.
        assertAvailable("SM", "SEM-STALE", semester(p));
        assertAvailable("SM", "SEM-NOW", 1000);
        // A stale Up to Month flag adds the current period's detail to the stored remaining: 1000
        // + 300 = 1300 in March.
        assertAvailable("SM", "UP-STALE", 1000 + 100 * p);
        assertAvailable("SM", "UP-NOW", 1000);
    }
}
