-- The schema of a new database (MariaDB / MySQL), run once by DatabaseSchemaValidator through
-- MySqlDatabaseProvider.getAndExecuteScript; afterwards the version row is set to the running version.

-- ==== section: start (version, upgrade bookkeeping) ====
CREATE TABLE version (
  major VARCHAR(20) NOT NULL,
  minor VARCHAR(20) NOT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

INSERT INTO version (major, minor) VALUES ('0', '0');

-- the Java data upgrades done (DatabaseUpgradeHelper; DataUpgradeProcessor runs the others at each start). A new
-- database is at the running version, so the upgrades of earlier versions count as done: the wiki-to-dashboard and
-- branch conversions find nothing to convert. The review project of 8.1.0 is made by the first start whose licence has
-- the trackers module (CreateReviewUpgrade).
CREATE TABLE upgrade_statements (
  statement_id VARCHAR(255) NOT NULL PRIMARY KEY,
  status VARCHAR(255)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

INSERT INTO upgrade_statements (statement_id, status) VALUES
  ('8.0.0-wiki-to-dashboard', 'FINISHED'),
  ('9.1.0-Independent-Branch', 'FINISHED');

-- scheduled jobs of objects, e.g. the report subscriptions of queries (ObjectQuartzScheduleDaoImpl)
CREATE TABLE object_quartz_schedule (
  id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  name VARCHAR(255),
  group_id INT,
  type_id INT,
  object_id INT,
  user_id INT,
  cron VARCHAR(255),
  data LONGTEXT,
  status VARCHAR(32),
  last_run DATETIME,
  KEY object_quartz_schedule_object (object_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- the collected monitoring data (MonitoringDaoImpl)
CREATE TABLE monitoring_log (
  id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  source VARCHAR(100) NOT NULL,
  server_id VARCHAR(255),
  created_at DATETIME NOT NULL,
  details LONGTEXT,
  KEY monitoring_log_source_created (source, created_at)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- ==== section: accounts, groups, roles, permissions, projects, configuration, logs ====
-- Accounts. The first account (id 1, "bond") is the system administrator that the installer renames
-- (StaticConfigurationMigrator); its password is set there.
CREATE TABLE users (
  id INT NOT NULL AUTO_INCREMENT,
  name VARCHAR(50) NOT NULL,
  passwd VARCHAR(255) NULL,
  status VARCHAR(20) NULL,
  host_name VARCHAR(255) NULL,
  first_name VARCHAR(100) NULL,
  last_name VARCHAR(150) NULL,
  title VARCHAR(255) NULL,
  address VARCHAR(255) NULL,
  zip VARCHAR(15) NULL,
  city VARCHAR(255) NULL,
  state VARCHAR(50) NULL,
  source_of_interest VARCHAR(255) NULL,
  scc VARCHAR(255) NULL,
  team_size VARCHAR(255) NULL,
  division_size VARCHAR(255) NULL,
  company VARCHAR(255) NULL,
  registration_source VARCHAR(255) NULL,
  country VARCHAR(100) NULL,
  language VARCHAR(20) NULL,
  email VARCHAR(255) NULL,
  email_client VARCHAR(255) NULL,
  phone VARCHAR(100) NULL,
  mobile VARCHAR(100) NULL,
  date_format VARCHAR(100) NULL,
  date_time_format VARCHAR(100) NULL,
  time_zone VARCHAR(100) NULL,
  download_limit INT NOT NULL DEFAULT -1,
  browser VARCHAR(255) NULL,
  skills TEXT NULL,
  wiki_homepage_id INT NULL,
  registrydate DATETIME(3) NULL,
  referrer_url VARCHAR(255) NULL,
  lastlogin DATETIME(3) NULL,
  unused0 VARCHAR(255) NULL,
  unused1 VARCHAR(255) NULL,
  eauthid VARCHAR(255) NULL,
  user_type VARCHAR(50) NULL,
  industry VARCHAR(255) NULL,
  marketing_consent TINYINT(1) NOT NULL DEFAULT 0,
  sales_consent TINYINT(1) NOT NULL DEFAULT 0,
  photo_small LONGBLOB NULL,
  photo_large LONGBLOB NULL,
  indexed TINYINT(1) NOT NULL DEFAULT 0,
  PRIMARY KEY (id),
  UNIQUE KEY users_name_ix (name),
  KEY users_email_ix (email),
  KEY users_last_name_ix (last_name, first_name)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

INSERT INTO users (id, name, status, first_name, last_name, registrydate) VALUES (1, 'bond', 'activated', 'System', 'Administrator', NOW(3));
INSERT INTO users (id, name, status, first_name, last_name, registrydate) VALUES (2, 'system', 'activated', 'System', 'User', NOW(3));

-- User preferences (pref_id: UserSetting ids)
CREATE TABLE user_pref (
  user_id INT NOT NULL,
  pref_id INT NOT NULL,
  value TEXT NULL,
  PRIMARY KEY (user_id, pref_id),
  KEY user_pref_ix (pref_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Product licenses of users: the association artifact (type 17) holds the user license type id as status
CREATE TABLE user_license (
  user_id INT NOT NULL,
  license VARCHAR(100) NULL,
  assoc_id INT NOT NULL,
  KEY user_license_ix (user_id),
  KEY user_license_assoc_ix (assoc_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Members of user groups (groups are artifacts of type 18, their status is the UserPermission bitmask):
-- the association artifact (type 17) has status 1 while the membership holds
CREATE TABLE user_group_member (
  user_id INT NOT NULL,
  group_id INT NOT NULL,
  assoc_id INT NOT NULL,
  PRIMARY KEY (user_id, group_id, assoc_id),
  KEY user_group_member_ix (group_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE user_session (
  session_id VARCHAR(100) NOT NULL,
  user_id INT NOT NULL,
  remote_host VARCHAR(255) NULL,
  login_at DATETIME(3) NOT NULL,
  logoff_at DATETIME(3) NULL,
  KEY user_session_ix (session_id),
  KEY user_session_user_ix (user_id),
  KEY user_session_login_ix (login_at)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE user_key (
  user_id INT NOT NULL,
  name VARCHAR(255) NOT NULL,
  algorithm VARCHAR(50) NULL,
  format VARCHAR(50) NULL,
  encoded BLOB NULL,
  PRIMARY KEY (user_id, name)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Security groups: one per account (id 1, type 1), project (type 2, object_id = proj_id), tracker (3), forum (4),
-- artifact (5), repository (18)
CREATE TABLE acl_group (
  id INT NOT NULL AUTO_INCREMENT,
  name VARCHAR(255) NULL,
  type_id INT NOT NULL,
  object_id INT NULL,
  proj_id INT NULL,
  parent_id INT NULL,
  PRIMARY KEY (id),
  KEY acl_group_object_ix (type_id, object_id),
  KEY acl_group_proj_ix (proj_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

INSERT INTO acl_group (id, name, type_id) VALUES (1, 'Account', 1);

CREATE TABLE acl_role (
  id INT NOT NULL AUTO_INCREMENT,
  name VARCHAR(255) NOT NULL,
  description TEXT NULL,
  details TEXT NULL,
  PRIMARY KEY (id),
  UNIQUE KEY acl_role_name_ix (name)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

INSERT INTO acl_role (id, name, description) VALUES
  (1, 'sysadmin', 'System administrator'),
  (2, 'Project Admin', 'Project administrator'),
  (3, 'Developer', 'Developer'),
  (4, 'Stakeholder', 'Stakeholder'),
  (5, 'Tester', 'Tester');

-- Role ids that a data upgrade replaced (RoleDaoImpl.getOldToNewRoleIdMap)
CREATE TABLE acl_role_replacement (
  old_role_id INT NOT NULL,
  new_role_id INT NOT NULL,
  PRIMARY KEY (old_role_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Permissions per group type; bit_no is the bit of the permission in the entity's permission bitmask
-- (ProjectPermission, TrackerPermission, ScmRepositoryPermission ordinals)
CREATE TABLE acl_permission (
  id INT NOT NULL AUTO_INCREMENT,
  name VARCHAR(100) NOT NULL,
  description VARCHAR(255) NULL,
  details TEXT NULL,
  group_type_id INT NOT NULL,
  bit_no INT NULL,
  in_use TINYINT(1) NOT NULL DEFAULT 1,
  PRIMARY KEY (id),
  UNIQUE KEY acl_permission_name_ix (name)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

INSERT INTO acl_permission (id, name, description, group_type_id, bit_no) VALUES
  (1, 'wiki_space_view', 'View the wiki of the project', 2, 0),
  (2, 'document_view', 'View documents', 2, 1),
  (3, 'document_view_history', 'View the history of documents', 2, 2),
  (4, 'document_add', 'Add documents', 2, 3),
  (5, 'document_unpack', 'Unpack documents', 2, 4),
  (6, 'document_subscribe', 'Subscribe to documents', 2, 5),
  (7, 'document_subscribe_others', 'Subscribe others to documents', 2, 6),
  (8, 'document_subscribers_view', 'View the subscribers of documents', 2, 7),
  (9, 'tracker_view', 'View trackers', 2, 8),
  (10, 'tracker_admin', 'Administer trackers', 2, 9),
  (11, 'tracker_report', 'Create tracker reports', 2, 10),
  (12, 'cmdb_view', 'View configuration items', 2, 11),
  (13, 'cmdb_admin', 'Administer configuration items', 2, 12),
  (14, 'baseline_view', 'View baselines', 2, 13),
  (15, 'baseline_admin', 'Administer baselines', 2, 14),
  (16, 'chat_view', 'View chats', 2, 15),
  (17, 'scm_view', 'View source repositories', 2, 16),
  (18, 'scm_admin', 'Administer source repositories', 2, 17),
  (19, 'members_view', 'View the members', 2, 18),
  (20, 'members_admin', 'Administer the members', 2, 19),
  (21, 'member_role_view', 'View the roles', 2, 20),
  (22, 'member_role_admin', 'Administer the roles', 2, 21),
  (23, 'project_admin', 'Administer the project', 2, 22),
  (24, 'branch_view', 'View branches', 2, 23),
  (25, 'branch_admin', 'Administer branches', 2, 24),
  (26, 'forum_admin', 'Administer forums', 2, 25),
  (41, 'issue_view', 'View own items', 3, NULL),
  (42, 'issue_view_not_own', 'View any item', 3, NULL),
  (43, 'issue_add', 'Add items', 3, NULL),
  (44, 'issue_edit', 'Edit own items', 3, NULL),
  (45, 'issue_edit_not_own', 'Edit any item', 3, NULL),
  (46, 'issue_mass_edit', 'Mass edit items', 3, NULL),
  (47, 'issue_close', 'Close items', 3, NULL),
  (48, 'issue_delete', 'Delete items', 3, NULL),
  (49, 'issue_comment_add', 'Add comments', 3, NULL),
  (50, 'issue_attachment_view', 'View attachments', 3, NULL),
  (51, 'issue_attachment_add', 'Add attachments', 3, NULL),
  (52, 'issue_attachment_edit', 'Edit any attachment', 3, NULL),
  (53, 'issue_attachment_edit_own', 'Edit own attachments', 3, NULL),
  (54, 'issue_escalation_view', 'View escalations', 3, NULL),
  (55, 'issue_history_view', 'View the history', 3, NULL),
  (56, 'issue_subscribe', 'Subscribe to items', 3, NULL),
  (57, 'issue_subscribe_others', 'Subscribe others to items', 3, NULL),
  (58, 'tracker_subscribe', 'Subscribe to the tracker', 3, NULL),
  (59, 'tracker_subscribe_others', 'Subscribe others to the tracker', 3, NULL),
  (60, 'tracker_subscribers_view', 'View the subscribers of the tracker', 3, NULL),
  (71, 'message_view', 'View own messages', 4, NULL),
  (72, 'message_view_not_own', 'View any message', 4, NULL),
  (73, 'message_add', 'Add messages', 4, NULL),
  (74, 'message_edit', 'Edit own messages', 4, NULL),
  (75, 'message_edit_not_own', 'Edit any message', 4, NULL),
  (76, 'message_delete', 'Delete messages', 4, NULL),
  (77, 'forum_subscribe', 'Subscribe to the forum', 4, NULL),
  (78, 'forum_subscribe_others', 'Subscribe others to the forum', 4, NULL),
  (81, 'document_open', 'Open the document', 5, NULL),
  (82, 'document_edit', 'Edit the document', 5, NULL),
  (83, 'document_delete', 'Delete the document', 5, NULL),
  (91, 'scm_repository_browse', 'Browse the repository', 18, NULL),
  (92, 'scm_repository_clone', 'Clone the repository', 18, NULL),
  (93, 'scm_repository_fork', 'Fork the repository', 18, NULL),
  (94, 'scm_repository_push', 'Push to the repository', 18, NULL),
  (95, 'scm_repository_create_remote_branch', 'Create remote branches', 18, NULL),
  (96, 'scm_repository_update_changeset', 'Update commits', 18, NULL),
  (97, 'scm_repository_admin', 'Administer the repository', 18, NULL);

-- Permissions of roles in groups; the rows of the group with id 0 are the defaults per group type
-- (GroupRolePermissionDao.findDefaultsByGroupTypeId): group_type_id names the type they apply to
CREATE TABLE acl_group_role_permission (
  group_id INT NOT NULL,
  role_id INT NOT NULL,
  permission_id INT NOT NULL,
  group_type_id INT NULL,
  PRIMARY KEY (group_id, role_id, permission_id),
  KEY acl_group_role_permission_role_ix (role_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

INSERT INTO acl_group_role_permission (group_id, role_id, permission_id, group_type_id)
  SELECT 0, 2, p.id, p.group_type_id FROM acl_permission p WHERE p.group_type_id IN (2, 3, 4, 5, 18);
INSERT INTO acl_group_role_permission (group_id, role_id, permission_id, group_type_id)
  SELECT 0, 3, p.id, p.group_type_id FROM acl_permission p WHERE p.name IN ('wiki_space_view', 'document_view',
    'document_view_history', 'document_add', 'document_subscribe', 'document_subscribers_view', 'tracker_view',
    'tracker_report', 'cmdb_view', 'baseline_view', 'scm_view', 'members_view', 'member_role_view', 'branch_view',
    'issue_view', 'issue_view_not_own', 'issue_add', 'issue_edit', 'issue_edit_not_own', 'issue_close',
    'issue_comment_add', 'issue_attachment_view', 'issue_attachment_add', 'issue_attachment_edit_own',
    'issue_escalation_view', 'issue_history_view', 'issue_subscribe', 'tracker_subscribe', 'message_view',
    'message_view_not_own', 'message_add', 'message_edit', 'forum_subscribe', 'document_open', 'document_edit',
    'scm_repository_browse', 'scm_repository_clone', 'scm_repository_push');
INSERT INTO acl_group_role_permission (group_id, role_id, permission_id, group_type_id)
  SELECT 0, 4, p.id, p.group_type_id FROM acl_permission p WHERE p.name IN ('wiki_space_view', 'document_view',
    'document_subscribe', 'tracker_view', 'members_view', 'issue_view', 'issue_view_not_own', 'issue_add',
    'issue_edit', 'issue_comment_add', 'issue_attachment_view', 'issue_attachment_add', 'issue_history_view',
    'issue_subscribe', 'tracker_subscribe', 'message_view', 'message_view_not_own', 'message_add', 'document_open');

-- Members of the roles of a group. The row with user_id -1 defines the role in the group (assoc_id: the project
-- role's attribute artifact, type 19, its status is the permission bitmask). Member rows: member_type 1 = user,
-- 5 = user group (artifact); assoc_id = membership association artifact (type 17, status 3 = accepted) or NULL
CREATE TABLE acl_group_user_role (
  id INT NOT NULL AUTO_INCREMENT,
  group_id INT NOT NULL,
  user_id INT NOT NULL,
  role_id INT NOT NULL,
  member_type INT NOT NULL DEFAULT 1,
  assoc_id INT NULL,
  PRIMARY KEY (id),
  UNIQUE KEY acl_group_user_role_ix (group_id, role_id, member_type, user_id),
  KEY acl_group_user_role_user_ix (user_id, member_type),
  KEY acl_group_user_role_role_ix (role_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

INSERT INTO acl_group_user_role (group_id, user_id, role_id) VALUES (1, -1, 1), (1, 1, 1);

-- Account roles (child) linked to project roles (parent, LinkedRoleDao): the users having the child role in the
-- account group have the parent role too
CREATE TABLE acl_linked_role (
  parent_role_id INT NOT NULL,
  child_role_id INT NOT NULL,
  PRIMARY KEY (parent_role_id, child_role_id),
  KEY acl_linked_role_child_ix (child_role_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Projects (topic: the category). The versioned attributes are also kept in an artifact of type 22
-- (object.proj_id = proj_id).
CREATE TABLE existing (
  proj_id INT NOT NULL AUTO_INCREMENT,
  name VARCHAR(200) NOT NULL,
  key_name VARCHAR(200) NULL,
  description LONGTEXT NULL,
  description_format VARCHAR(20) NULL,
  flags INT NOT NULL DEFAULT 0,
  topic VARCHAR(255) NULL,
  propagation VARCHAR(255) NULL,
  default_member_role_id INT NULL,
  allowed_host VARCHAR(255) NULL,
  virtual_host VARCHAR(255) NULL,
  created_from_host VARCHAR(255) NULL,
  mount_point VARCHAR(255) NULL,
  user_name VARCHAR(255) NULL,
  password VARCHAR(255) NULL,
  environment VARCHAR(255) NULL,
  copyright VARCHAR(255) NULL,
  nature_language VARCHAR(255) NULL,
  development_language VARCHAR(255) NULL,
  status VARCHAR(255) NULL,
  status1 TINYINT(1) NULL,
  unused_blb1 TEXT NULL,
  unused_vchr1 VARCHAR(255) NULL,
  start_date DATETIME(3) NULL,
  end_date DATETIME(3) NULL,
  created_at DATETIME(3) NULL,
  created_by INT NULL,
  modified_at DATETIME(3) NULL,
  modified_by INT NULL,
  version INT NOT NULL DEFAULT 1,
  wiki_homepage_id INT NULL,
  tracker_homepage_id INT NULL,
  last_sync_at DATETIME(3) NULL,
  sync_options TEXT NULL,
  indexed TINYINT(1) NOT NULL DEFAULT 0,
  PRIMARY KEY (proj_id),
  UNIQUE KEY existing_name_ix (name),
  KEY existing_key_name_ix (key_name)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- The name under which the cbQL EXISTS sub-selects join the projects (CbQlToCriteriaImpl.visitExistsExpression)
CREATE VIEW project AS SELECT * FROM existing;

-- Project preferences (ProjectPreferencesDao): name/value rows per project
CREATE TABLE project_preferences (
  proj_id INT NOT NULL,
  name VARCHAR(100) NOT NULL,
  value TEXT NULL,
  PRIMARY KEY (proj_id, name)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE daily_project_stats (
  proj_id INT NOT NULL,
  stats_date DATE NOT NULL,
  members INT NULL,
  artifacts INT NULL,
  read_artifacts INT NULL,
  added_artifacts INT NULL,
  updated_artifacts INT NULL,
  wikipages INT NULL,
  builds INT NULL,
  successful_builds INT NULL,
  failed_builds INT NULL,
  forum_posts INT NULL,
  source_code_commits INT NULL,
  PRIMARY KEY (proj_id, stats_date)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Application configuration (ConfigurationDao): one row per version
CREATE TABLE app_configuration (
  version INT NOT NULL,
  configuration LONGTEXT NULL,
  created_at DATETIME(3) NULL,
  creator_id INT NULL,
  creator_name VARCHAR(255) NULL,
  PRIMARY KEY (version)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE entity_metadata_definition (
  id INT NOT NULL AUTO_INCREMENT,
  data_key VARCHAR(255) NOT NULL,
  display_name VARCHAR(255) NULL,
  PRIMARY KEY (id),
  UNIQUE KEY entity_metadata_definition_ix (data_key)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE entity_metadata (
  id INT NOT NULL AUTO_INCREMENT,
  definition_id INT NOT NULL,
  entity_type_id INT NULL,
  entity_id INT NULL,
  value LONGTEXT NULL,
  created_by INT NULL,
  created_at DATETIME(3) NULL,
  modified_by INT NULL,
  modified_at DATETIME(3) NULL,
  PRIMARY KEY (id),
  KEY entity_metadata_ix (entity_type_id, entity_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Host registrations of the licence (MiscellaneousDao.createLicenseCode)
CREATE TABLE profile_met (
  host_id VARCHAR(255) NOT NULL,
  submitted_at DATETIME(3) NULL,
  PRIMARY KEY (host_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Cluster nodes (ClusterInformationDao)
CREATE TABLE server_information (
  server_id VARCHAR(255) NOT NULL,
  server_mode VARCHAR(20) NOT NULL,
  last_check DATETIME(3) NULL,
  PRIMARY KEY (server_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Jobs scheduled per object (ScheduledJobManager)
CREATE TABLE scheduled_job (
  object_id INT NOT NULL,
  name VARCHAR(255) NOT NULL,
  last_at DATETIME(3) NULL,
  next_at DATETIME(3) NULL,
  PRIMARY KEY (object_id, name),
  KEY scheduled_job_next_ix (next_at)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Logs
CREATE TABLE audit_trail (
  id INT NOT NULL AUTO_INCREMENT,
  user_id INT NULL,
  object_id INT NULL,
  object_type INT NULL,
  event_type VARCHAR(50) NOT NULL,
  details LONGTEXT NULL,
  created_at DATETIME(3) NOT NULL,
  PRIMARY KEY (id),
  KEY audit_trail_object_ix (object_type, object_id),
  KEY audit_trail_created_ix (created_at),
  KEY audit_trail_event_ix (event_type, created_at)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE audit_trail_metadata (
  id INT NOT NULL AUTO_INCREMENT,
  entry_id INT NOT NULL,
  key_name VARCHAR(50) NOT NULL,
  key_value VARCHAR(1024) NULL,
  PRIMARY KEY (id),
  KEY audit_trail_metadata_ix (entry_id),
  KEY audit_trail_metadata_key_ix (key_name, key_value(100))
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Activity log of projects: one row per change of an entity (type_id/object_id/version)
CREATE TABLE activity_log (
  id INT NOT NULL AUTO_INCREMENT,
  proj_id INT NOT NULL,
  type_id INT NOT NULL,
  object_id INT NOT NULL,
  version INT NULL,
  user_id INT NOT NULL,
  action VARCHAR(20) NOT NULL,
  logged_at DATETIME(3) NOT NULL,
  comment VARCHAR(255) NULL,
  PRIMARY KEY (id),
  KEY activity_log_proj_ix (proj_id, logged_at),
  KEY activity_log_object_ix (type_id, object_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE navigation_history (
  user_id INT NOT NULL,
  entity_type_id INT NOT NULL,
  entity_id INT NOT NULL,
  version INT NULL,
  proj_id INT NULL,
  visited_at DATETIME(3) NOT NULL,
  KEY navigation_history_user_ix (user_id, visited_at),
  KEY navigation_history_entity_ix (entity_type_id, entity_id),
  KEY navigation_history_proj_ix (proj_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Work time calendars: calendars (type 9) and their day entries (type 10) are artifacts; the entry's name is its
-- date key, object.ref_id its state, definition its description and work hours
CREATE TABLE calendar_entry (
  id INT NOT NULL,
  calendar_id INT NOT NULL,
  definition TEXT NULL,
  notification INT NULL,
  PRIMARY KEY (id),
  KEY calendar_entry_calendar_ix (calendar_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- ChatOps channels (artifacts of type 37) and the threads of tracker items in them
CREATE TABLE chatops_channel (
  channel_id INT NOT NULL,
  external_id VARCHAR(255) NOT NULL,
  channel_name VARCHAR(255) NULL,
  private_channel TINYINT(1) NOT NULL DEFAULT 0,
  channel_type VARCHAR(50) NULL,
  assoc_object_id INT NULL,
  assoc_object_type INT NULL,
  PRIMARY KEY (channel_id),
  KEY chatops_channel_external_ix (external_id),
  KEY chatops_channel_assoc_ix (assoc_object_type, assoc_object_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE chatops_thread (
  thread_id VARCHAR(255) NOT NULL,
  item_id INT NOT NULL,
  tracker_id INT NULL,
  user_id INT NULL,
  created_at DATETIME(3) NULL,
  KEY chatops_thread_item_ix (item_id),
  KEY chatops_thread_tracker_ix (tracker_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Working sets: named sets of projects per user
CREATE TABLE working_set (
  id INT NOT NULL AUTO_INCREMENT,
  name VARCHAR(255) NOT NULL,
  description TEXT NULL,
  type INT NOT NULL DEFAULT 0,
  user_id INT NOT NULL,
  selected TINYINT(1) NOT NULL DEFAULT 0,
  created_at DATETIME(3) NULL,
  PRIMARY KEY (id),
  KEY working_set_user_ix (user_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE working_set_item (
  working_set_id INT NOT NULL,
  proj_id INT NOT NULL,
  PRIMARY KEY (working_set_id, proj_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Labels (tags) and the entities they are on
CREATE TABLE label (
  id INT NOT NULL AUTO_INCREMENT,
  name VARCHAR(255) NOT NULL,
  private_label TINYINT(1) NOT NULL DEFAULT 0,
  hidden TINYINT(1) NOT NULL DEFAULT 0,
  created_by INT NULL,
  created_at DATETIME(3) NULL,
  indexed TINYINT(1) NOT NULL DEFAULT 0,
  PRIMARY KEY (id),
  KEY label_name_ix (name)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE object_label (
  label_id INT NOT NULL,
  object_type_id INT NOT NULL,
  object_id INT NOT NULL,
  created_by INT NULL,
  created_at DATETIME(3) NULL,
  PRIMARY KEY (label_id, object_type_id, object_id),
  KEY object_label_object_ix (object_id, object_type_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Ratings of entities
CREATE TABLE object_rating (
  entity_type_id INT NOT NULL,
  entity_id INT NOT NULL,
  submitter_id INT NOT NULL,
  rate INT NOT NULL,
  voting TINYINT(1) NOT NULL DEFAULT 0,
  comment TEXT NULL,
  submitted_at DATETIME(3) NULL,
  PRIMARY KEY (entity_type_id, entity_id, submitter_id),
  KEY object_rating_submitter_ix (submitter_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- ==== section: trackers, fields, layouts, workflow, tracker items, history, associations, statistics ====
-- Trackers: the tracker itself is an object row (type 16, name/description in object_revision); task_type holds
-- its tracker columns (the alias TRACKER in Criteria/cbQL: id, proj_id, desc_id = tracker type, prefix = key name).
CREATE TABLE task_type (
  id INT NOT NULL,
  proj_id INT NOT NULL,
  desc_id INT NULL,
  prefix VARCHAR(20) NULL,
  template_id INT NULL,
  workflow TINYINT(1) NOT NULL DEFAULT 0,
  visible TINYINT(1) NOT NULL DEFAULT 1,
  template TINYINT(1) NOT NULL DEFAULT 0,
  PRIMARY KEY (id),
  KEY task_type_proj_ix (proj_id, desc_id),
  KEY task_type_template_ix (template_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Tracker items (alias TASK): type_id = tracker, revision = head revision; the choice fields and custom fields are
-- in task_field_value, the references (assigned to, supervisors, reference fields, attachments) in object_reference.
CREATE TABLE task (
  id INT NOT NULL AUTO_INCREMENT,
  type_id INT NOT NULL,
  parent_id INT NULL,
  template_id INT NULL,
  revision INT NOT NULL DEFAULT 1,
  ordinal INT NOT NULL DEFAULT 0,
  status_id INT NULL,
  priority INT NULL,
  summary VARCHAR(255) NULL,
  details LONGTEXT NULL,
  ishtml VARCHAR(20) NULL,
  submitted_at DATETIME(3) NULL,
  submitted_by INT NULL,
  modified_at DATETIME(3) NULL,
  modified_by INT NULL,
  assigned_at DATETIME(3) NULL,
  start_date DATETIME(3) NULL,
  close_date DATETIME(3) NULL,
  closed_at DATETIME(3) NULL,
  points INT NULL,
  estimated_ms BIGINT NULL,
  spent_ms BIGINT NULL,
  accrued_ms BIGINT NULL,
  flags INT NOT NULL DEFAULT 0,
  indexed_at DATETIME(3) NULL,
  PRIMARY KEY (id),
  KEY task_type_ix (type_id, parent_id),
  KEY task_parent_ix (parent_id),
  KEY task_status_ix (status_id),
  KEY task_modified_ix (modified_at),
  KEY task_submitter_ix (submitted_by)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- The revisions of the items (alias REV): the item columns as they were after the revision, and who made it when.
CREATE TABLE task_revision (
  task_id INT NOT NULL,
  revision INT NOT NULL,
  type_id INT NULL,
  parent_id INT NULL,
  template_id INT NULL,
  ordinal INT NULL,
  status_id INT NULL,
  priority INT NULL,
  summary VARCHAR(255) NULL,
  details LONGTEXT NULL,
  ishtml VARCHAR(20) NULL,
  submitted_at DATETIME(3) NULL,
  submitted_by INT NULL,
  modified_at DATETIME(3) NULL,
  modified_by INT NULL,
  assigned_at DATETIME(3) NULL,
  start_date DATETIME(3) NULL,
  close_date DATETIME(3) NULL,
  closed_at DATETIME(3) NULL,
  points INT NULL,
  estimated_ms BIGINT NULL,
  spent_ms BIGINT NULL,
  accrued_ms BIGINT NULL,
  flags INT NOT NULL DEFAULT 0,
  transition_id INT NULL,
  PRIMARY KEY (task_id, revision),
  KEY task_revision_modified_ix (modified_at)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- The field changes of each item revision (old and new value as text; label_id = field id)
CREATE TABLE task_field_history (
  task_id INT NOT NULL,
  revision INT NOT NULL,
  label_id INT NOT NULL,
  old_value LONGTEXT NULL,
  new_value LONGTEXT NULL,
  KEY task_field_history_ix (task_id, revision),
  KEY task_field_history_label_ix (label_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- The choice values (choice_id) and custom field values (field_value) of the items (alias TFV, CV)
CREATE TABLE task_field_value (
  task_id INT NOT NULL,
  label_id INT NOT NULL,
  choice_id INT NULL,
  field_value LONGTEXT NULL,
  KEY task_field_value_ix (task_id, label_id),
  KEY task_field_value_label_ix (label_id, choice_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- References between entities (alias REF): associations (assoc_id = the association's object row, type 17, which
-- holds its type, flags, comment; field_id 0) and the values of reference fields of items (field_id = the field;
-- assoc_id set for item references, NULL for user/role/group/attachment references).
CREATE TABLE object_reference (
  assoc_id INT NULL,
  from_type_id INT NOT NULL,
  from_id INT NOT NULL,
  from_rev INT NULL,
  field_id INT NOT NULL DEFAULT 0,
  ordinal INT NULL,
  to_type_id INT NULL,
  to_id INT NULL,
  to_rev INT NULL,
  url VARCHAR(2000) NULL,
  KEY object_reference_from (from_id, from_type_id, field_id),
  KEY object_reference_to (to_id, to_type_id, field_id),
  KEY object_reference_assoc (assoc_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Notification (subscription) settings of trackers (task_id NULL) and items
CREATE TABLE task_notification (
  task_type_id INT NOT NULL,
  task_id INT NULL,
  status_id INT NULL,
  user_id INT NULL,
  role_id INT NULL,
  field_id INT NULL,
  event_mask INT NULL,
  only_members TINYINT(1) NOT NULL DEFAULT 0,
  deleted TINYINT(1) NOT NULL DEFAULT 0,
  KEY task_notification_ix (task_type_id, task_id),
  KEY task_notification_task_ix (task_id),
  KEY task_notification_user_ix (user_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Field configurations of the trackers are object rows (type 25, parent = tracker, reference_id = field id, the
-- configuration in the extended description); the field settings below refer to them (field_id = object id,
-- label_id = field id).
-- Field defaults per status (status_id NULL: all statuses): default value, value filter, flags, required
CREATE TABLE task_field_default (
  tracker_id INT NOT NULL,
  field_id INT NOT NULL,
  label_id INT NOT NULL,
  status_id INT NULL,
  default_value LONGTEXT NULL,
  filter LONGTEXT NULL,
  flags INT NULL,
  required TINYINT(1) NULL,
  KEY task_field_default_ix (tracker_id, status_id),
  KEY task_field_default_field_ix (field_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Field access permissions per status: granted to a role (role_id) or to the members of a field (member_field_id)
CREATE TABLE task_field_permission (
  tracker_id INT NOT NULL,
  field_id INT NOT NULL,
  label_id INT NOT NULL,
  status_id INT NULL,
  role_id INT NULL,
  member_field_id INT NULL,
  perms INT NOT NULL DEFAULT 0,
  mask INT NULL,
  KEY task_field_permission_ix (tracker_id, status_id),
  KEY task_field_permission_field_ix (field_id),
  KEY task_field_permission_label_ix (label_id, status_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Reference filters of the reference fields (type_id: the referred entity type; domain: tracker/project; filter: a view)
CREATE TABLE task_field_reference_filter (
  tracker_id INT NOT NULL,
  field_id INT NOT NULL,
  type_id INT NULL,
  qualifier VARCHAR(255) NULL,
  domain_type_id INT NULL,
  domain_id INT NULL,
  filter_id INT NULL,
  filter_name VARCHAR(255) NULL,
  flags INT NOT NULL DEFAULT 0,
  KEY task_field_reference_filter_ix (tracker_id),
  KEY task_field_reference_filter_field_ix (field_id),
  KEY task_field_reference_filter_domain_ix (domain_id, domain_type_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Allowed value combinations of dependent fields (chain_id: the last field of the chain; ordinal < 0: an
-- inherited combination that is removed)
CREATE TABLE task_field_combination (
  tracker_id INT NOT NULL,
  field_id INT NOT NULL,
  label_id INT NOT NULL,
  chain_id INT NOT NULL,
  ordinal INT NOT NULL,
  field_value VARCHAR(4000) NULL,
  KEY task_field_combination_ix (tracker_id, chain_id),
  KEY task_field_combination_field_ix (field_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Association types (the type of an association is the reference_id of its object)
CREATE TABLE association_type (
  id INT NOT NULL AUTO_INCREMENT,
  name VARCHAR(255) NOT NULL,
  description VARCHAR(2000) NULL,
  sort_order INT NULL,
  PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

INSERT INTO association_type (id, name, sort_order) VALUES (1, 'depends', 1), (2, 'parent', 2), (3, 'child', 3), (4, 'related', 4),
  (5, 'derived', 5), (6, 'violates', 6), (7, 'excludes', 7), (8, 'invalidates', 8), (9, 'copy of', 9);

-- Copies of entities (from: the source, from_rev 0 = unversioned; to: its copy), see AssociationDaoImpl.createReferences
CREATE TABLE object_copy_reference (
  from_type_id INT NOT NULL,
  from_id INT NOT NULL,
  from_rev INT NOT NULL DEFAULT 0,
  to_type_id INT NOT NULL,
  to_id INT NOT NULL,
  to_rev INT NULL,
  KEY object_copy_reference_from_ix (from_id, from_type_id),
  KEY object_copy_reference_to_ix (to_id, to_type_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Dependency propagation between associations (TrackerItemStatusBasedReferenceDaoImpl, alias m)
CREATE TABLE task_dependency_up (
  id INT NOT NULL AUTO_INCREMENT,
  assoc_id INT NOT NULL,
  dependent_assocId INT NOT NULL,
  PRIMARY KEY (id),
  KEY task_dependency_up_ix (assoc_id),
  KEY task_dependency_up_dep_ix (dependent_assocId)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE task_dependency_down (
  id INT NOT NULL AUTO_INCREMENT,
  assoc_id INT NOT NULL,
  dependent_assocId INT NOT NULL,
  PRIMARY KEY (id),
  KEY task_dependency_down_ix (assoc_id),
  KEY task_dependency_down_dep_ix (dependent_assocId)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Reviews of item revisions (one row per reviewer; reviewed once reviewed_at is set; rating > 0 approves)
CREATE TABLE task_review (
  task_id INT NOT NULL,
  revision INT NOT NULL,
  reviewer_id INT NOT NULL,
  reviewed_at DATETIME(3) NULL,
  rating INT NULL,
  PRIMARY KEY (task_id, revision, reviewer_id),
  KEY task_review_reviewer_ix (reviewer_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Escalation schedule of the items (view: the predicate of the rule; esc_level <= 0: reminders)
CREATE TABLE task_escalation_schedule (
  task_id INT NOT NULL,
  view_id INT NULL,
  view_name VARCHAR(255) NULL,
  esc_level INT NOT NULL DEFAULT 0,
  due_at DATETIME(3) NULL,
  fired TINYINT(1) NOT NULL DEFAULT 0,
  KEY task_escalation_schedule_ix (task_id),
  KEY task_escalation_schedule_due_ix (fired, due_at)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Daily statistics of the trackers (alias TREND): items in total, open (not resolved/closed), resolved, closed, and
-- submitted/modified on the day
CREATE TABLE task_type_stats (
  type_id INT NOT NULL,
  stats_date DATE NOT NULL,
  total INT NOT NULL DEFAULT 0,
  open INT NOT NULL DEFAULT 0,
  resolved INT NOT NULL DEFAULT 0,
  closed INT NOT NULL DEFAULT 0,
  submitted INT NOT NULL DEFAULT 0,
  modified INT NOT NULL DEFAULT 0,
  PRIMARY KEY (type_id, stats_date)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Daily statistics of the releases per team (team_type/team_id: the team reference; 0/-1 the release alone, 0/0 the
-- items without team) and tracker type (type_id); creation_type AUTOMATIC or MANUAL
CREATE TABLE release_team_stats (
  release_id INT NOT NULL,
  team_type INT NOT NULL DEFAULT 0,
  team_id INT NOT NULL DEFAULT 0,
  stats_date DATE NOT NULL,
  type_id INT NOT NULL,
  all_items INT NOT NULL DEFAULT 0,
  open_items INT NOT NULL DEFAULT 0,
  overdue_items INT NOT NULL DEFAULT 0,
  overtime_items INT NOT NULL DEFAULT 0,
  delayed_items INT NOT NULL DEFAULT 0,
  planned_items INT NOT NULL DEFAULT 0,
  total_points INT NULL,
  open_points INT NULL,
  estimated_ms BIGINT NULL,
  spent_ms BIGINT NULL,
  overtime_ms BIGINT NULL,
  remaining_ms BIGINT NULL,
  creation_type VARCHAR(20) NOT NULL DEFAULT 'AUTOMATIC',
  KEY release_team_stats_ix (release_id, stats_date),
  KEY release_team_stats_team_ix (team_type, team_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Functions of the item queries (the Criteria and cbQL fragments of the Java code call them)
-- (the same functions are in mysql-create-procedures.sql, which an upgrade runs after mysql-drop-procedures.sql)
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


-- ==== section: artifacts, wiki pages, documents, files, approvals, reviews, source repositories ====
-- Every artifact (file, folder, wiki page, report, baseline tag, tracker, repository, association, ...) is an object
-- row; its name, description and content are kept per revision in object_revision (revision = object.revision is the head).
-- The description holds the type specific attributes as JSON ({"description": ..., ...}, see ArtifactDaoImpl).
CREATE TABLE object (
  id INT NOT NULL AUTO_INCREMENT,
  type_id INT NOT NULL,
  proj_id INT NULL,
  parent_id INT NULL,
  revision INT NOT NULL DEFAULT 1,
  reference_id INT NULL,
  owner_id INT NULL,
  created_at DATETIME(3) NULL,
  deleted INT NOT NULL DEFAULT 0,
  removed_by INT NULL,
  removed_at DATETIME(3) NULL,
  removed_from_task_id INT NULL,
  locked_by INT NULL,
  content_frozen TINYINT(1) NULL,
  approval_workflow_id INT NULL,
  published_revision INT NULL,
  kept_history_entries INT NULL,
  PRIMARY KEY (id),
  KEY object_parent_ix (parent_id, type_id),
  KEY object_proj_ix (proj_id, type_id),
  KEY object_type_ix (type_id),
  KEY object_reference_ix (reference_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE object_revision (
  object_id INT NOT NULL,
  revision INT NOT NULL,
  proj_id INT NULL,
  parent_id INT NULL,
  name VARCHAR(255) NULL,
  description LONGTEXT NULL,
  description_format VARCHAR(20) NULL,
  status_id INT NULL,
  mime_type VARCHAR(255) NULL,
  file_size BIGINT NULL,
  file_content LONGBLOB NULL,
  comment TEXT NULL,
  modified_at DATETIME(3) NULL,
  modified_by INT NULL,
  PRIMARY KEY (object_id, revision),
  KEY object_revision_name_ix (name),
  KEY object_revision_modified_ix (modified_at)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Access permissions of objects (task_id: the item an attachment belongs to / an item staff entry, else NULL)
CREATE TABLE object_access_permission (
  object_id INT NOT NULL,
  task_id INT NULL,
  status_id INT NULL,
  role_id INT NULL,
  field_id INT NULL,
  perms INT NOT NULL DEFAULT 0,
  proj_id INT NULL,
  KEY object_access_permission_ix (object_id, task_id),
  KEY object_access_permission_role_ix (role_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE object_notification (
  object_id INT NOT NULL,
  field_id INT NULL,
  user_id INT NULL,
  role_id INT NULL,
  event_mask INT NOT NULL DEFAULT 0,
  KEY object_notification_ix (object_id),
  KEY object_notification_user_ix (user_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE object_access_log (
  object_id INT NOT NULL,
  revision INT NULL,
  user_id INT NULL,
  accessed_at DATETIME(3) NOT NULL,
  KEY object_access_log_ix (object_id, accessed_at),
  KEY object_access_log_user_ix (user_id, accessed_at)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Approval workflows of documents: steps (in ordinal order), their approvers (user or role; neither: the current user)
-- and the decisions per document revision
CREATE TABLE artifact_approval_workflow (
  id INT NOT NULL AUTO_INCREMENT,
  proj_id INT NOT NULL,
  name VARCHAR(255) NOT NULL,
  created_by INT NULL,
  created_at DATETIME(3) NULL,
  PRIMARY KEY (id),
  KEY artifact_approval_workflow_proj_ix (proj_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE artifact_approval_step (
  id INT NOT NULL AUTO_INCREMENT,
  workflow_id INT NOT NULL,
  name VARCHAR(255) NULL,
  ordinal INT NOT NULL DEFAULT 0,
  PRIMARY KEY (id),
  KEY artifact_approval_step_ix (workflow_id, ordinal)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE artifact_approver (
  id INT NOT NULL AUTO_INCREMENT,
  step_id INT NOT NULL,
  user_id INT NULL,
  role_id INT NULL,
  PRIMARY KEY (id),
  KEY artifact_approver_step_ix (step_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE artifact_approval_history (
  id INT NOT NULL AUTO_INCREMENT,
  object_id INT NOT NULL,
  revision INT NULL,
  step_id INT NULL,
  approver_id INT NULL,
  approved_at DATETIME(3) NULL,
  approved TINYINT(1) NULL,
  comment TEXT NULL,
  PRIMARY KEY (id),
  KEY artifact_approval_history_ix (object_id, revision),
  KEY artifact_approval_history_step_ix (step_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Source repositories are objects (type 20, with their tracker part); these hold their subscribers and submodules.
CREATE TABLE scm_repository_subscription (
  repository_id INT NOT NULL,
  user_id INT NULL,
  role_id INT NULL,
  KEY scm_repository_subscription_ix (repository_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE scm_submodule (
  super_repository_id INT NOT NULL,
  super_branch_or_tag VARCHAR(255) NULL,
  sub_repository_id INT NULL,
  name VARCHAR(255) NULL,
  url VARCHAR(1024) NULL,
  path VARCHAR(1024) NULL,
  revision VARCHAR(255) NULL,
  KEY scm_submodule_super_ix (super_repository_id),
  KEY scm_submodule_sub_ix (sub_repository_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Forums, their posts (a thread is the post with id = thread_id), subscriptions and watched threads
CREATE TABLE forum_type (
  id INT NOT NULL,
  name VARCHAR(100) NOT NULL,
  PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

INSERT INTO forum_type (id, name) VALUES (1, 'GENERAL'), (2, 'ANNOUNCEMENTS'), (3, 'EVENTS'), (4, 'NEWS');

CREATE TABLE forum (
  id INT NOT NULL AUTO_INCREMENT,
  proj_id INT NULL,
  type_id INT NOT NULL DEFAULT 1,
  name VARCHAR(255) NOT NULL,
  description LONGTEXT NULL,
  description_format VARCHAR(20) NULL,
  key_name VARCHAR(100) NULL,
  visible TINYINT(1) NULL,
  inbox_email VARCHAR(255) NULL,
  created_by INT NULL,
  created_at DATETIME(3) NULL,
  PRIMARY KEY (id),
  KEY forum_proj_ix (proj_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE forum_post (
  id INT NOT NULL AUTO_INCREMENT,
  forum_id INT NOT NULL,
  thread_id INT NULL,
  reply_to_id INT NULL,
  subject VARCHAR(255) NULL,
  body LONGTEXT NULL,
  body_format VARCHAR(20) NULL,
  submitter_id INT NULL,
  submitted_at DATETIME(3) NULL,
  attachment_name VARCHAR(255) NULL,
  attachment_mime_type VARCHAR(255) NULL,
  attachment_length INT NULL,
  attachment_content LONGBLOB NULL,
  indexed TINYINT(1) NOT NULL DEFAULT 0,
  PRIMARY KEY (id),
  KEY forum_post_forum_ix (forum_id, thread_id),
  KEY forum_post_thread_ix (thread_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE forum_notification (
  forum_id INT NOT NULL,
  user_id INT NULL,
  role_id INT NULL,
  KEY forum_notification_ix (forum_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE forum_thread_watch (
  forum_id INT NOT NULL,
  thread_id INT NOT NULL,
  user_id INT NOT NULL,
  PRIMARY KEY (thread_id, user_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE build (
  id INT NOT NULL AUTO_INCREMENT,
  repository_id INT NOT NULL,
  proj_id INT NULL,
  name VARCHAR(255) NOT NULL,
  description LONGTEXT NULL,
  description_format VARCHAR(20) NULL,
  synchronization TINYINT(1) NULL,
  server_run VARCHAR(1) NULL,
  status TINYINT(1) NULL,
  build_file_name VARCHAR(255) NULL,
  level INT NULL,
  targets VARCHAR(255) NULL,
  properties LONGTEXT NULL,
  class_path LONGTEXT NULL,
  run_stats TINYINT(1) NULL,
  build_interval BIGINT NULL,
  build_after_commit TINYINT(1) NULL,
  delay_after_commit INT NULL,
  success_forum_id INT NULL,
  failure_forum_id INT NULL,
  created_by INT NULL,
  created_at DATETIME(3) NULL,
  indexed TINYINT(1) NOT NULL DEFAULT 0,
  PRIMARY KEY (id),
  KEY build_repository_ix (repository_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE build_log (
  id INT NOT NULL AUTO_INCREMENT,
  build_id INT NOT NULL,
  repository_id INT NULL,
  proj_id INT NULL,
  name VARCHAR(255) NULL,
  started_by INT NULL,
  start_date DATETIME(3) NULL,
  end_date DATETIME(3) NULL,
  status VARCHAR(50) NULL,
  std_err LONGTEXT NULL,
  std_out LONGTEXT NULL,
  PRIMARY KEY (id),
  KEY build_log_build_ix (build_id, start_date),
  KEY build_log_repository_ix (repository_id, start_date)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- ==== section: other ====

-- Accounts (written by the accounts helper here, as they need the object tables): the user groups "sysadmin" (all
-- UserPermission bits but only_api_permission) and "user" (the default group of new accounts, Config
-- defaultNewAccountRole), artifacts of type 18 whose status is their permission bitmask; the system administrator
-- (user 1) is a member of "sysadmin" through an association of type 17 with status 1.
INSERT INTO object (type_id, revision, owner_id, created_at) VALUES (18, 1, 1, NOW(3));
INSERT INTO object_revision (object_id, revision, name, description, status_id, modified_at, modified_by)
  SELECT MAX(id), 1, 'sysadmin', 'System administrators', 2097151, NOW(3), 1 FROM object WHERE type_id = 18;
INSERT INTO object (type_id, revision, owner_id, created_at) VALUES (18, 1, 1, NOW(3));
INSERT INTO object_revision (object_id, revision, name, description, status_id, modified_at, modified_by)
  SELECT MAX(id), 1, 'user', 'Regular users', 1772027, NOW(3), 1 FROM object WHERE type_id = 18;
INSERT INTO object (type_id, revision, owner_id, created_at) VALUES (17, 1, 1, NOW(3));
INSERT INTO object_revision (object_id, revision, name, status_id, modified_at, modified_by)
  SELECT MAX(id), 1, 'GM', 1, NOW(3), 1 FROM object WHERE type_id = 17;
INSERT INTO user_group_member (user_id, group_id, assoc_id)
  SELECT 1, (SELECT r.object_id FROM object_revision r INNER JOIN object o ON o.id = r.object_id
      WHERE o.type_id = 18 AND r.name = 'sysadmin'), MAX(id) FROM object WHERE type_id = 17;

-- Trackers (written by the trackers helper here, as they need the object tables): the comments (task_response, alias
-- TR) and attachments (task_attachment, alias TA) of the items, that the item text search of TrackerItemFieldCriterion
-- reads; both are the attachment artifacts (type 15) the items refer to by their attachments field (88).
CREATE VIEW task_attachment AS
  SELECT ar.from_id AS task_id, ao.id, ah.name AS filename, ah.description, ah.file_size AS file_length, ao.created_at, ao.owner_id
  FROM object_reference ar
  INNER JOIN object ao ON ao.id = ar.to_id AND ao.deleted = 0
  INNER JOIN object_revision ah ON ah.object_id = ao.id AND ah.revision = ao.revision
  WHERE ar.from_type_id = 9 AND ar.field_id = 88 AND ar.to_type_id = 5;
CREATE VIEW task_response AS
  SELECT ta.task_id, ta.id, ta.description AS body, ta.created_at, ta.owner_id
  FROM task_attachment ta
  WHERE ta.description IS NOT NULL;
