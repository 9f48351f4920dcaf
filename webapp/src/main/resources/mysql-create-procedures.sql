-- Functions of the item queries (the Criteria and cbQL fragments of the Java code call them)
-- check_bits(value, mask): the bits of the mask set in the value (NULL counts as 0)
CREATE FUNCTION check_bits(bits BIGINT, mask BIGINT) RETURNS BIGINT DETERMINISTIC
RETURN IFNULL(bits, 0) & IFNULL(mask, 0);

-- task_custom_field_value(item, field): the text value(s) of a custom field of the item
CREATE FUNCTION task_custom_field_value(taskId INT, fieldId INT) RETURNS LONGTEXT READS SQL DATA
RETURN (SELECT GROUP_CONCAT(v.field_value ORDER BY v.field_value SEPARATOR ', ')
        FROM task_field_value v
        WHERE v.task_id = taskId AND v.label_id = fieldId AND v.choice_id IS NULL AND v.field_value IS NOT NULL);

-- task_numeric_field_value(item, field): the numeric value of a custom field of the item
CREATE FUNCTION task_numeric_field_value(taskId INT, fieldId INT) RETURNS DECIMAL(38,10) READS SQL DATA
RETURN (SELECT MIN(CAST(v.field_value AS DECIMAL(38,10)))
        FROM task_field_value v
        WHERE v.task_id = taskId AND v.label_id = fieldId AND v.choice_id IS NULL AND v.field_value IS NOT NULL);

-- task_choice_sort_value(tracker, field, option): the position of the choice option in the field of the tracker
-- (the option id, if the option has no configuration)
CREATE FUNCTION task_choice_sort_value(trackerId INT, fieldId INT, optionId INT) RETURNS INT READS SQL DATA
RETURN IFNULL((SELECT MIN(cr.status_id)
               FROM object cf
               INNER JOIN object co ON co.parent_id = cf.id AND co.type_id = 26 AND co.reference_id = optionId
               INNER JOIN object_revision cr ON cr.object_id = co.id AND cr.revision = co.revision
               WHERE cf.type_id = 25 AND cf.parent_id = trackerId AND cf.reference_id = fieldId AND cf.deleted = 0), optionId);

-- task_choice_field_value(item, field): the names of the choice options the item has in the field, in their order
CREATE FUNCTION task_choice_field_value(taskId INT, fieldId INT) RETURNS LONGTEXT READS SQL DATA
RETURN (SELECT GROUP_CONCAT(IFNULL(cr.name, CAST(v.choice_id AS CHAR)) ORDER BY IFNULL(cr.status_id, v.choice_id) SEPARATOR ', ')
        FROM task_field_value v
        INNER JOIN task t ON t.id = v.task_id
        LEFT OUTER JOIN object cf ON cf.type_id = 25 AND cf.parent_id = t.type_id AND cf.reference_id = v.label_id AND cf.deleted = 0
        LEFT OUTER JOIN object co ON co.type_id = 26 AND co.parent_id = cf.id AND co.reference_id = v.choice_id
        LEFT OUTER JOIN object_revision cr ON cr.object_id = co.id AND cr.revision = co.revision
        WHERE v.task_id = taskId AND v.label_id = fieldId AND v.choice_id IS NOT NULL);

-- task_ref_field_value(item, field): the names of the entities (users, roles, items, artifacts) the item refers to
-- by the field, in their order
CREATE FUNCTION task_ref_field_value(taskId INT, fieldId INT) RETURNS LONGTEXT READS SQL DATA
RETURN (SELECT GROUP_CONCAT(CASE r.to_type_id WHEN 1 THEN ru.name WHEN 13 THEN rr.name WHEN 9 THEN rt.summary
                                 ELSE IFNULL(rv.name, CAST(r.to_id AS CHAR)) END ORDER BY r.ordinal, r.to_id SEPARATOR ', ')
        FROM object_reference r
        LEFT OUTER JOIN users ru ON r.to_type_id = 1 AND ru.id = r.to_id
        LEFT OUTER JOIN acl_role rr ON r.to_type_id = 13 AND rr.id = r.to_id
        LEFT OUTER JOIN task rt ON r.to_type_id = 9 AND rt.id = r.to_id
        LEFT OUTER JOIN object ro ON r.to_type_id NOT IN (1, 9, 13) AND ro.id = r.to_id
        LEFT OUTER JOIN object_revision rv ON rv.object_id = ro.id AND rv.revision = ro.revision
        WHERE r.from_type_id = 9 AND r.from_id = taskId AND r.field_id = fieldId);

-- task_ref_field_value_to(item, field, entity): the name of the entity (id) the item refers to by the field
CREATE FUNCTION task_ref_field_value_to(taskId INT, fieldId INT, toId INT) RETURNS LONGTEXT READS SQL DATA
RETURN (SELECT MIN(CASE r.to_type_id WHEN 1 THEN ru.name WHEN 13 THEN rr.name WHEN 9 THEN rt.summary
                       ELSE IFNULL(rv.name, CAST(r.to_id AS CHAR)) END)
        FROM object_reference r
        LEFT OUTER JOIN users ru ON r.to_type_id = 1 AND ru.id = r.to_id
        LEFT OUTER JOIN acl_role rr ON r.to_type_id = 13 AND rr.id = r.to_id
        LEFT OUTER JOIN task rt ON r.to_type_id = 9 AND rt.id = r.to_id
        LEFT OUTER JOIN object ro ON r.to_type_id NOT IN (1, 9, 13) AND ro.id = r.to_id
        LEFT OUTER JOIN object_revision rv ON rv.object_id = ro.id AND rv.revision = ro.revision
        WHERE r.from_type_id = 9 AND r.from_id = taskId AND r.field_id = fieldId AND r.to_id = toId);
