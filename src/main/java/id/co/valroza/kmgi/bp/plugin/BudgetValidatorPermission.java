/*
 * Checks that a nominal being shared from a budget record does not exceed what remains of that
 * budget, as a Joget form validator. validate runs the mandatory check and then, unless the
 * nominal field holds "-", calls getDataCompany and then getBudget. getDataCompany loads the
 * company's expense and project period types and its budget-year start into instance fields.
 * getBudget reads those fields to build a SQL CASE that picks the yearly, monthly, semester or
 * up-to-month remaining amount for the record's budget type, then compares it with the nominal.
 * The period helpers return month ranges and also write the current period key into Period, which
 * the SQL text reads right after each helper call.
 */
package id.co.valroza.kmgi.bp.plugin;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.sql.DataSource;

import org.joget.apps.app.service.AppUtil;
import org.joget.apps.form.model.Element;
import org.joget.apps.form.model.Form;
import org.joget.apps.form.model.FormData;
import org.joget.apps.form.model.FormValidator;
import org.joget.apps.form.service.FormUtil;
import org.joget.commons.util.LogUtil;

public class BudgetValidatorPermission extends FormValidator {

    /**
     * Shared by getName, getDescription and getLabel.
     */
    private final String pluginName = "KG - BP - Budget Validator Permission";

    private final String pluginClassName = this.getClass().getName();

    /**
     * Period type for expense budgets ("Tahunan", "Bulanan", "Up to Month", anything else meaning
     * semester). It is filled by getDataCompany and keeps its earlier value on this instance when
     * no company row matches.
     */
    String c_type_expanse = "";

    /**
     * Same period-type choice for project budgets, also filled by getDataCompany.
     */
    String c_type_project = "";

    /**
     * Budget-year start read from the company row. Only the exact text "januari" selects calendar
     * months; any other value, including empty or null, selects the mapping whose period 1 is
     * April.
     */
    String startPeriod = "";

    /**
     * Current period key written by periodBulan, periodSemester and periodUpToMonth, and spliced
     * into the flag comparisons of the SQL built in getBudget.
     */
    String Period = "";

    /**
     * Formatted available amount that validate appends to its error text. It is set on an overrun
     * and emptied on a read or parse error.
     */
    String nominalbudgetAvailable = "";

    public String getName() {
        return pluginName;
    }

    public String getVersion() {
        return "7.0.0";
    }

    public String getDescription() {
        return pluginName;
    }

    public String getLabel() {
        return pluginName;
    }

    public String getClassName() {
        return pluginClassName;
    }

    public String getPropertyOptions() {
        // Reads the bundled JSON; the properties used here are id (budget record id), company
        // (company code) and nominal (id of the field holding the amount).
        return AppUtil.readPluginResource(pluginClassName, "/properties/BudgetValidatorPermission.json");
    }

    /**
     * When the mandatory check fails, result stays true, so only the "Missing required value"
     * error is added and not the budget message. The return value is still false because valMan is
     * false.
     */
    public boolean validate(Element element, FormData fd, String[] values) {
        Form form = FormUtil.findRootForm(element);
        String id = getPropertyString("id");
        String company = getPropertyString("company");
        String nominal = getPropertyString("nominal");
        // The nominal field is looked up from the root form, so it may sit anywhere in the form,
        // not only beside this element.
        Element refElement = FormUtil.findElement(nominal, form, fd);
        String nominalFix = FormUtil.getElementPropertyValue(refElement, fd);
        String message = "Budget yang di Sahre Melebihi Available Budget, Budget Available = ";
        boolean result = true;

        boolean valMan = validateMandatory(fd, FormUtil.getElementParameterName(element), values, message);
        if (valMan) {
            // A nominal of "-" means there is nothing to check, so the budget query is skipped and
            // the value is accepted.
            if ("-".equals(nominalFix)) {
                result = true;
            } else {
                // Must run before getBudget, which reads c_type_expanse, c_type_project and
                // startPeriod to choose its SQL branches.
                getDataCompany(company);
                result = getBudget(id, nominalFix);
            }
        }
        // getBudget sets nominalbudgetAvailable when it finds an overrun, and empties it when the
        // budget or the nominal can't be read.
        if (!result) {
            fd.addFormError(FormUtil.getElementParameterName(element), (message + nominalbudgetAvailable));
        }
        return valMan && result;
    }

    /**
     * Reports the fixed text "Missing required value" because the message argument is reassigned
     * before use. For an empty or null array the error is added only when id is non-null. For
     * values, it stops at the first null or blank entry.
     */
    protected boolean validateMandatory(FormData data, String id, String[] values, String message) {
        boolean result = true;
        message = "Missing required value";
        if (values == null || values.length == 0) {
            result = false;
            if (id != null) {
                data.addFormError(id, message);
            }
        } else {
            for (String val : values) {
                if (val == null || val.trim().length() == 0) {
                    result = false;
                    data.addFormError(id, message);
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Always yields "*": the " * " literal is trimmed because it is non-blank.
     */
    public String getElementDecoration() {
        String decoration = "";
        decoration = decoration + " * ";
        if (decoration.trim().length() > 0) {
            decoration = decoration.trim();
        }
        return decoration;
    }

    /**
     * Checks whether the shared nominal fits in the available budget.
     *
     * @param id budget id
     * @param nominal amount to be shared
     * @return false when the nominal exceeds the available budget, or when either can't be read
     */
    private boolean getBudget(String id, String nominal) {
        String expNormal = "";
        String proNormal = "";
        // Yearly amount: the stored yearly remaining, falling back to the total amount when it is
        // null, empty or the text "(null)".
        String thNormal = " (select "
                + "   CASE "
                + "     WHEN g.c_yearly_remaining is null THEN g.c_total_amount "
                + "    WHEN g.c_yearly_remaining ='' THEN g.c_total_amount "
                + "    WHEN g.c_yearly_remaining ='(null)' THEN g.c_total_amount "
                + "    ELSE g.c_yearly_remaining "
                + "   END as c_amount_available "
                + "  from app_fd_kg_bp_create_budget g "
                + "  where g.id = b.id) ";
        // Monthly amount from the detail row of the current period: its monthly remaining, or that
        // row's c_amount when the remaining is blank. Each periodBulan call rewrites Period; for
        // example, with an April start in April it gives "1".
        String blNormal = " (select "
                + " CASE "
                + "     WHEN g.c_monthly_remaining is null THEN (select c_amount from app_fd_kg_bp_budget_detail where c_parent_id = b.id and c_periode = '" + periodBulan() + "'  ) "
                + "    WHEN g.c_monthly_remaining ='' THEN (select c_amount from app_fd_kg_bp_budget_detail where c_parent_id = b.id and c_periode = '" + periodBulan() + "'  ) "
                + "    WHEN g.c_monthly_remaining ='(null)' THEN (select c_amount from app_fd_kg_bp_budget_detail where c_parent_id =b.id and c_periode = '" + periodBulan() + "'  ) "
                + "    ELSE g.c_monthly_remaining "
                + "   END as c_amount_available "
                + " from app_fd_kg_bp_budget_detail g "
                + "   where g.c_parent_id = b.id and g.c_periode =  '" + periodBulan() + "' "
                + " ) ";

        // Semester amount, summing detail amounts over the current half-year range. The sum is
        // used when the remaining is blank or when c_semesteran_flag differs from Period. At that
        // point in the expression, Period holds the half-year key just set by periodSemester, e.g.
        // "123456". The stored remaining is used only via ELSE.
        String smtNormal = "( select "
                + "  CASE "
                + "      WHEN g.c_semesteran_remaining is null THEN (select TO_CHAR(sum(TO_NUMBER(c_amount, '999999999999999.999999999999999') ) ) from app_fd_kg_bp_budget_detail where c_parent_id = b.id and  "
                + periodSemester()
                + "   ) "
                + "   WHEN g.c_semesteran_remaining ='' THEN (select TO_CHAR(sum(TO_NUMBER(c_amount, '999999999999999.999999999999999') ) ) from app_fd_kg_bp_budget_detail where c_parent_id = b.id and  "
                + periodSemester()
                + "  ) "
                + "   WHEN g.c_semesteran_remaining ='(null)' THEN (select TO_CHAR(sum(TO_NUMBER(c_amount, '999999999999999.999999999999999') ) ) from app_fd_kg_bp_budget_detail where c_parent_id = b.id and  "
                + periodSemester()
                + "   ) "
                + "   WHEN g.c_semesteran_remaining IS NOT NULL and g.c_semesteran_flag!='" + Period + "' THEN (select TO_CHAR(sum(TO_NUMBER(c_amount, '999999999999999.999999999999999') ) ) from app_fd_kg_bp_budget_detail where c_parent_id = b.id and  "
                + periodSemester()
                + "   ) "
                + "   WHEN g.c_semesteran_remaining !='' and g.c_semesteran_flag!='" + Period + "' THEN (select TO_CHAR(sum(TO_NUMBER(c_amount, '999999999999999.999999999999999') ) ) from app_fd_kg_bp_budget_detail where c_parent_id = b.id and  "
                + periodSemester()
                + "   ) "
                + "   WHEN g.c_semesteran_remaining !='(null)' and g.c_semesteran_flag!='" + Period + "' THEN (select TO_CHAR(sum(TO_NUMBER(c_amount, '999999999999999.999999999999999') ) ) from app_fd_kg_bp_budget_detail where c_parent_id = b.id and  "
                + periodSemester()
                + "   ) "
                + "   ELSE g.c_semesteran_remaining "
                + "    END as c_amount_available "
                + "  from app_fd_kg_bp_create_budget g "
                + "    where g.id = b.id) "
                + "";
        // Up-to-month amount. A blank remaining gives the sum of periods 1 through the current
        // one. A flag other than the current period gives the stored remaining plus the current
        // period's amount. Otherwise the remaining is used as stored. Period here is the month key
        // from periodUpToMonth; for example, with a January start in May the range is 1 to 5 and
        // the flag is compared with "5".
        String upNormal = " (select "
                + "  CASE "
                + "      WHEN g.c_up_to_month_remaining is null THEN (select TO_CHAR(sum(TO_NUMBER(c_amount, '999999999999999.999999999999999') ) ) from app_fd_kg_bp_budget_detail where c_parent_id = b.id and   "
                + periodUpToMonth()
                + " ) "
                + "   WHEN g.c_up_to_month_remaining ='' THEN (select TO_CHAR(sum(TO_NUMBER(c_amount, '999999999999999.999999999999999') ) ) from app_fd_kg_bp_budget_detail where c_parent_id = b.id and   "
                + periodUpToMonth()
                + " ) "
                + "   WHEN g.c_up_to_month_remaining ='(null)' THEN (select TO_CHAR(sum(TO_NUMBER(c_amount, '999999999999999.999999999999999') ) ) from app_fd_kg_bp_budget_detail where c_parent_id = b.id and  "
                + periodUpToMonth()
                + "  ) "
                + "   WHEN g.c_up_to_month_remaining IS NOT NULL and g.c_up_to_month_flag!='" + Period + "' THEN (select TO_CHAR(TO_NUMBER(g.c_up_to_month_remaining, '999999999999999.999999999999999')+TO_NUMBER(c_amount, '999999999999999.999999999999999')  ) from app_fd_kg_bp_budget_detail where c_parent_id = b.id and "
                + " TO_NUMBER(c_periode, '99')  = TO_NUMBER('" + Period + "', '99')) "
                + "   WHEN g.c_up_to_month_remaining !='' and g.c_up_to_month_flag!='" + Period + "' THEN (select TO_CHAR(TO_NUMBER(g.c_up_to_month_remaining, '999999999999999.999999999999999')+TO_NUMBER(c_amount, '999999999999999.999999999999999')  ) from app_fd_kg_bp_budget_detail where c_parent_id = b.id and "
                + " TO_NUMBER(c_periode, '99')  = TO_NUMBER('" + Period + "', '99')) "
                + "   WHEN g.c_up_to_month_remaining !='(null)' and g.c_up_to_month_flag!='" + Period + "' THEN (select TO_CHAR(TO_NUMBER(g.c_up_to_month_remaining, '999999999999999.999999999999999')+TO_NUMBER(c_amount, '999999999999999.999999999999999')  ) from app_fd_kg_bp_budget_detail where c_parent_id = b.id and "
                + " TO_NUMBER(c_periode, '99')  = TO_NUMBER('" + Period + "', '99')) "
                + "   ELSE g.c_up_to_month_remaining "
                + "    END as c_amount_available "
                + "  from app_fd_kg_bp_create_budget g "
                + "    where g.id=b.id) ";

        // Any type other than the three named ones, including "" when no company row was found,
        // falls through to the semester expression.
        if ("Tahunan".equals(c_type_expanse)) {
            expNormal = thNormal;
        } else if ("Bulanan".equals(c_type_expanse)) {
            expNormal = blNormal;
        } else if ("Up to Month".equals(c_type_expanse)) {
            expNormal = upNormal;
        } else {
            expNormal = smtNormal;
        }
        if ("Tahunan".equals(c_type_project)) {
            proNormal = thNormal;
        } else if ("Bulanan".equals(c_type_project)) {
            proNormal = blNormal;
        } else if ("Up to Month".equals(c_type_project)) {
            proNormal = upNormal;

        } else {
            proNormal = smtNormal;
        }
        PreparedStatement ps = null;
        ResultSet rs = null;
        Connection con = null;
        // For example, 1234567.891 is shown as "1,234,567.89".
        DecimalFormat formatter = new DecimalFormat("#,###.##");
        boolean result = true;
        DataSource ds = (DataSource) AppUtil.getApplicationContext().getBean("setupDataSource");
        // The outer CASE picks the expense or project expression from the record's c_budget_type.
        // Any other type yields null, which then fails to parse and refuses the nominal. Only the
        // record id is a bound parameter.
        String query = "select \n"
                + "CASE \n"
                + "WHEN b.c_budget_type ='expense' THEN "
                + expNormal + "\n"
                + "WHEN b.c_budget_type ='project' THEN "
                + proNormal + "\n"
                + "END as c_amount_available \n"
                + "from app_fd_kg_bp_create_budget b\n"
                + "where b.id = ? ";
        try {
            // Thousands separators are dropped; an empty, null or non-numeric nominal throws and
            // fails the check below. The only caller skips this method when the nominal is "-".
            double yg_di_share = Double.parseDouble(nominal.replace(",", ""));
            con = ds.getConnection();
            ps = con.prepareStatement(query);
            ps.setString(1, id);
            rs = ps.executeQuery();

            // When no budget row has this id, result stays true and the nominal is accepted.
            if (rs.next()) {
                // The CASE result is text; the remaining columns and the summed details are parsed
                // here. A null result (no matching branch or detail row) makes parseDouble throw,
                // and the catch below then refuses the nominal.
                double budget = Double.parseDouble(rs.getString("c_amount_available"));
                // Equal amounts pass. For example, a nominal of "1,500" against a budget of 1000
                // fails, and the message ends with "1,000".
                if (yg_di_share > budget) {
                    nominalbudgetAvailable = formatter.format(budget);
                    result = false;
                }
            }
        } catch (Exception e) {
            // Any failure (connection, SQL, parse) refuses the nominal, and the message is then
            // shown with no amount after it.
            LogUtil.error(getClass().getName(), e, "Error : " + e.getMessage());
            nominalbudgetAvailable = "";
            result = false;
        } finally {
            // Each close has its own try so that a failing close does not skip the ones after it.
            try {
                if (rs != null) {
                    rs.close();
                }
            } catch (Exception e) {
                LogUtil.error(getClass().getName(), e, "Error : " + e.getMessage());
            }

            try {
                if (ps != null) {
                    ps.close();
                }
            } catch (Exception e) {
                LogUtil.error(getClass().getName(), e, "Error : " + e.getMessage());
            }

            try {
                if (con != null) {
                    con.close();
                }
            } catch (Exception e) {
                LogUtil.error(getClass().getName(), e, "Error : " + e.getMessage());
            }
        }
        return result;
    }

    /**
     * Looks up the company by code and copies its two period types and budget-year start into the
     * instance fields. With several matching rows the last row read wins. With none, or on an
     * error, the fields keep their previous values.
     */
    private void getDataCompany(String company) {
        PreparedStatement ps = null;
        ResultSet rs = null;
        Connection con = null;
        DataSource ds = (DataSource) AppUtil.getApplicationContext().getBean("setupDataSource");
        String query = "select c_type_expanse,c_type_project,c_start_periode_budget from app_fd_kg_mst_company where c_company_code = ? ";
        try {
            con = ds.getConnection();
            ps = con.prepareStatement(query);
            ps.setString(1, company);
            rs = ps.executeQuery();
            while (rs.next()) {
                c_type_expanse = rs.getString("c_type_expanse");
                c_type_project = rs.getString("c_type_project");
                startPeriod = rs.getString("c_start_periode_budget");
            }
        } catch (Exception e) {
            LogUtil.error(getClass().getName(), e, "Error : " + e.getMessage());
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
            } catch (Exception e) {
                LogUtil.error(getClass().getName(), e, "Error : " + e.getMessage());
            }

            try {
                if (ps != null) {
                    ps.close();
                }
            } catch (Exception e) {
                LogUtil.error(getClass().getName(), e, "Error : " + e.getMessage());
            }

            try {
                if (con != null) {
                    con.close();
                }
            } catch (Exception e) {
                LogUtil.error(getClass().getName(), e, "Error : " + e.getMessage());
            }
        }
    }

    /**
     * Returns the current budget period number as text and stores it in Period. The month comes
     * from the system clock, and "MM" gives 1 to 12, so index 0 of each table is never used.
     */
    private String periodBulan() {
        String result = "";
        DateFormat dateFormat = new SimpleDateFormat("MM");
        Date date = new Date();
        String dateNow = dateFormat.format(date);

        int bulan = Integer.parseInt(dateNow);
        // calendar month (index) to budget period; period2 is for a budget year starting in April
        String[] period1 = {"0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11", "12"};
        // For example, March maps to "12" and April to "1" here, while period1 leaves March as
        // "3".
        String[] period2 = {"0", "10", "11", "12", "1", "2", "3", "4", "5", "6", "7", "8", "9"};

        if ("januari".equals(startPeriod)) {
            Period = period1[bulan];
            result = period1[bulan];
        } else {
            Period = period2[bulan];
            result = period2[bulan];
        }
        return result;
    }

    /**
     * Returns a SQL predicate on c_periode covering the current half of the budget year, and sets
     * Period to that half's key, "123456" or "789101112". For example, with an April start in
     * October, period2[10] is "7", giving the range 7 to 12.
     */
    private String periodSemester() {
        String result = "";
        DateFormat dateFormat = new SimpleDateFormat("MM");
        Date date = new Date();
        String dateNow = dateFormat.format(date);
        int bulan = Integer.parseInt(dateNow);

        String[] period1 = {"0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11", "12"};
        String[] period2 = {"0", "10", "11", "12", "1", "2", "3", "4", "5", "6", "7", "8", "9"};

        if ("januari".equals(startPeriod)) {

            // With a January start the calendar month decides directly: months 1 to 6 are the
            // first half.
            if (bulan <= 6) {
                Period = "123456";
                result = "  TO_NUMBER(c_periode, '99') "
                        + "  BETWEEN TO_NUMBER('1', '99') "
                        + " AND TO_NUMBER('6', '99') ";
            } else {
                Period = "789101112";
                result = "  TO_NUMBER(c_periode, '99') "
                        + "  BETWEEN TO_NUMBER('7', '99') "
                        + " AND TO_NUMBER('12', '99') ";
            }

        } else {
            // The calendar month is first turned into its budget period, e.g. February gives 11,
            // which falls in the second half.
            int monthNumber = Integer.parseInt(period2[bulan]);
            if (monthNumber <= 6) {
                Period = "123456";
                result = "  TO_NUMBER(c_periode, '99') "
                        + "  BETWEEN TO_NUMBER('1', '99') "
                        + " AND TO_NUMBER('6', '99') ";
            } else {
                Period = "789101112";
                result = "  TO_NUMBER(c_periode, '99') "
                        + "  BETWEEN TO_NUMBER('7', '99') "
                        + " AND TO_NUMBER('12', '99') ";
            }
        }
        return result;
    }

    /**
     * Returns a predicate covering periods 1 through the current one and sets Period to the
     * current period. For example, with an April start in February, period2[2] is "11", so the
     * range is 1 to 11.
     */
    private String periodUpToMonth() {
        String result = "";
        DateFormat dateFormat = new SimpleDateFormat("MM");
        Date date = new Date();
        String dateNow = dateFormat.format(date);
        int bulan = Integer.parseInt(dateNow);

        String[] period1 = {"0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11", "12"};
        String[] period2 = {"0", "10", "11", "12", "1", "2", "3", "4", "5", "6", "7", "8", "9"};

        if ("januari".equals(startPeriod)) {

            String endJan = period1[bulan];
            Period = endJan;
            result = "  TO_NUMBER(c_periode, '99') "
                    + "  BETWEEN TO_NUMBER('1', '99') "
                    + " AND TO_NUMBER('" + endJan + "', '99') ";

        } else {
            String endAp = period2[bulan];
            Period = endAp;
            result = "  TO_NUMBER(c_periode, '99') "
                    + "  BETWEEN TO_NUMBER('1', '99') "
                    + " AND TO_NUMBER('" + endAp + "', '99') ";

        }
        return result;
    }
}
