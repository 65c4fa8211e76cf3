-- Tables that BudgetValidatorPermission reads: the platform's form tables, with text columns,
-- holding id and the columns that its SQL uses.
CREATE TABLE IF NOT EXISTS app_fd_kg_mst_company (
    id varchar(255) PRIMARY KEY,
    c_company_code text,
    c_type_expanse text,
    c_type_project text,
    c_start_periode_budget text
);

CREATE TABLE IF NOT EXISTS app_fd_kg_bp_create_budget (
    id varchar(255) PRIMARY KEY,
    c_budget_type text,
    c_total_amount text,
    c_yearly_remaining text,
    c_semesteran_remaining text,
    c_semesteran_flag text,
    c_up_to_month_remaining text,
    c_up_to_month_flag text
);

CREATE TABLE IF NOT EXISTS app_fd_kg_bp_budget_detail (
    id varchar(255) PRIMARY KEY,
    c_parent_id text,
    c_periode text,
    c_amount text,
    c_monthly_remaining text
);
