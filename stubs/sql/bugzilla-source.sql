-- Stand-in for an outside Bugzilla server's database (MySQL/MariaDB), the source that
-- importer.bugzilla.Importer reads through its MyBatis configuration (webapp/src/main/resources/mybatis-config.xml).
-- Only the tables and columns its statements read, with one product and three bugs (a comment, an
-- attachment, a dependency and a duplicate among them). Load it into an empty database:
--   mysql -u cbinstaller -pcbinstaller -e "CREATE DATABASE bugs CHARACTER SET utf8mb4"
--   mysql -u cbinstaller -pcbinstaller bugs < stubs/sql/bugzilla-source.sql

CREATE TABLE profiles (
  userid MEDIUMINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  login_name VARCHAR(255) NOT NULL,
  cryptpassword VARCHAR(128),
  realname VARCHAR(255) NOT NULL DEFAULT '',
  disabledtext MEDIUMTEXT NOT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE products (
  id SMALLINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  name VARCHAR(64) NOT NULL,
  description MEDIUMTEXT NOT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE components (
  id MEDIUMINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  name VARCHAR(64) NOT NULL,
  product_id SMALLINT NOT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE versions (
  id MEDIUMINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  value VARCHAR(64) NOT NULL,
  product_id SMALLINT NOT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE milestones (
  id MEDIUMINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  value VARCHAR(64) NOT NULL,
  product_id SMALLINT NOT NULL,
  sortkey SMALLINT NOT NULL DEFAULT 0
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- the global value lists of the bugs' select fields
CREATE TABLE op_sys (id SMALLINT NOT NULL AUTO_INCREMENT PRIMARY KEY, value VARCHAR(64) NOT NULL, sortkey SMALLINT NOT NULL DEFAULT 0) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE TABLE rep_platform (id SMALLINT NOT NULL AUTO_INCREMENT PRIMARY KEY, value VARCHAR(64) NOT NULL, sortkey SMALLINT NOT NULL DEFAULT 0) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE TABLE resolution (id SMALLINT NOT NULL AUTO_INCREMENT PRIMARY KEY, value VARCHAR(64) NOT NULL, sortkey SMALLINT NOT NULL DEFAULT 0) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE TABLE bug_severity (id SMALLINT NOT NULL AUTO_INCREMENT PRIMARY KEY, value VARCHAR(64) NOT NULL, sortkey SMALLINT NOT NULL DEFAULT 0) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE TABLE bug_status (id SMALLINT NOT NULL AUTO_INCREMENT PRIMARY KEY, value VARCHAR(64) NOT NULL, sortkey SMALLINT NOT NULL DEFAULT 0) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE keyworddefs (
  id SMALLINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  name VARCHAR(64) NOT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE bugs (
  bug_id MEDIUMINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  assigned_to MEDIUMINT NOT NULL,
  bug_severity VARCHAR(64) NOT NULL,
  bug_status VARCHAR(64) NOT NULL,
  creation_ts DATETIME,
  delta_ts DATETIME NOT NULL,
  short_desc VARCHAR(255) NOT NULL,
  op_sys VARCHAR(64) NOT NULL,
  priority VARCHAR(64) NOT NULL,
  product_id SMALLINT NOT NULL,
  rep_platform VARCHAR(64) NOT NULL,
  reporter MEDIUMINT NOT NULL,
  version VARCHAR(64) NOT NULL,
  component_id MEDIUMINT NOT NULL,
  resolution VARCHAR(64) NOT NULL DEFAULT '',
  target_milestone VARCHAR(64) NOT NULL DEFAULT '---'
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE longdescs (
  comment_id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  bug_id MEDIUMINT NOT NULL,
  who MEDIUMINT NOT NULL,
  bug_when DATETIME NOT NULL,
  thetext MEDIUMTEXT NOT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE attachments (
  attach_id MEDIUMINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  bug_id MEDIUMINT NOT NULL,
  creation_ts DATETIME NOT NULL,
  description TINYTEXT NOT NULL,
  mimetype TINYTEXT NOT NULL,
  filename VARCHAR(255) NOT NULL,
  submitter_id MEDIUMINT NOT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE attach_data (
  id MEDIUMINT NOT NULL PRIMARY KEY,
  thedata LONGBLOB NOT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE bugs_activity (
  bug_id MEDIUMINT NOT NULL,
  who MEDIUMINT NOT NULL,
  bug_when DATETIME NOT NULL,
  fieldid MEDIUMINT NOT NULL,
  added VARCHAR(255),
  removed VARCHAR(255)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE fielddefs (
  id MEDIUMINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  name VARCHAR(64) NOT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE dependencies (
  blocked MEDIUMINT NOT NULL,
  dependson MEDIUMINT NOT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE duplicates (
  dupe_of MEDIUMINT NOT NULL,
  dupe MEDIUMINT NOT NULL PRIMARY KEY
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

INSERT INTO profiles (userid, login_name, cryptpassword, realname, disabledtext) VALUES
  (1, 'ann.smith@example.org', 'secret1', 'Ann Smith', ''),
  (2, 'bob@example.org', 'secret2', 'R. Bob Jones', ''),
  (3, 'old.user@example.org', 'secret3', 'Old User', 'left the team');

INSERT INTO products (id, name, description) VALUES (1, 'Widgets', 'The widget product');
INSERT INTO components (id, name, product_id) VALUES (1, 'Engine', 1), (2, 'User interface', 1);
INSERT INTO versions (id, value, product_id) VALUES (1, '1.0', 1), (2, '2.0', 1);
INSERT INTO milestones (id, value, product_id, sortkey) VALUES (1, '---', 1, 0), (2, 'M1', 1, 10);
INSERT INTO op_sys (value, sortkey) VALUES ('All', 1), ('Linux', 2), ('Windows', 3);
INSERT INTO rep_platform (value, sortkey) VALUES ('All', 1), ('PC', 2);
INSERT INTO resolution (value, sortkey) VALUES ('', 1), ('FIXED', 2), ('DUPLICATE', 3), ('WONTFIX', 4);
INSERT INTO bug_severity (value, sortkey) VALUES ('blocker', 1), ('major', 2), ('minor', 3);
INSERT INTO bug_status (value, sortkey) VALUES ('NEW', 1), ('ASSIGNED', 2), ('RESOLVED', 3);
INSERT INTO keyworddefs (id, name) VALUES (1, 'crash'), (2, 'regression');
INSERT INTO fielddefs (id, name) VALUES (1, 'bug_status'), (2, 'resolution');

INSERT INTO bugs (bug_id, assigned_to, bug_severity, bug_status, creation_ts, delta_ts, short_desc, op_sys, priority,
    product_id, rep_platform, reporter, version, component_id, resolution, target_milestone) VALUES
  (1, 2, 'major', 'NEW', '2024-03-01 09:00:00', '2024-03-02 10:00:00', 'Engine stops when cold', 'Linux', 'P1', 1, 'PC', 1, '1.0', 1, '', 'M1'),
  (2, 1, 'minor', 'RESOLVED', '2024-03-03 11:00:00', '2024-03-05 12:00:00', 'Button label cut off', 'Windows', 'P3', 1, 'All', 2, '2.0', 2, 'FIXED', '---'),
  (3, 2, 'major', 'RESOLVED', '2024-03-04 08:30:00', '2024-03-04 09:30:00', 'Engine does not start in the cold', 'All', 'P2', 1, 'PC', 2, '1.0', 1, 'DUPLICATE', '---');

INSERT INTO longdescs (bug_id, who, bug_when, thetext) VALUES
  (1, 1, '2024-03-01 09:00:00', 'Below zero degrees the engine stops after a minute.'),
  (1, 2, '2024-03-02 10:00:00', 'Reproduced, see bug 3 too.'),
  (2, 2, '2024-03-03 11:00:00', 'The OK button reads "O".'),
  (3, 2, '2024-03-04 08:30:00', 'Cold start fails.');

INSERT INTO attachments (attach_id, bug_id, creation_ts, description, mimetype, filename, submitter_id) VALUES
  (1, 1, '2024-03-01 09:05:00', 'Engine log', 'text/plain', 'engine.log', 1);
INSERT INTO attach_data (id, thedata) VALUES (1, 'temperature=-5 stopped after 61s');

INSERT INTO bugs_activity (bug_id, who, bug_when, fieldid, added, removed) VALUES
  (2, 2, '2024-03-05 12:00:00', 1, 'RESOLVED', 'NEW'),
  (2, 2, '2024-03-05 12:00:00', 2, 'FIXED', '');

INSERT INTO dependencies (blocked, dependson) VALUES (2, 1);
INSERT INTO duplicates (dupe_of, dupe) VALUES (1, 3);
