-- Drops the functions of mysql-create-procedures.sql (an upgrade runs this, then mysql-create-procedures.sql)
DROP FUNCTION IF EXISTS check_bits;
DROP FUNCTION IF EXISTS task_custom_field_value;
DROP FUNCTION IF EXISTS task_numeric_field_value;
DROP FUNCTION IF EXISTS task_choice_sort_value;
DROP FUNCTION IF EXISTS task_choice_field_value;
DROP FUNCTION IF EXISTS task_ref_field_value;
DROP FUNCTION IF EXISTS task_ref_field_value_to;
