-- Stand-in for an outside Mantis bug tracker server's database (MySQL/MariaDB, the schema with a text
-- category per bug and DATETIME dates), the source that importer.mantis.MantisImporter reads through
-- its SQL map (webapp/src/main/resources/com/oblavel/codebeamer/importer/mantis/mantis-sqlmap.xml).
-- Only the tables and columns its statements read, with one project and three bugs (notes, a file,
-- a history entry, a custom field value and a relationship among them). Load it into an empty database:
--   mysql -u cbinstaller -pcbinstaller -e "CREATE DATABASE bugtracker CHARACTER SET utf8mb4"
--   mysql -u cbinstaller -pcbinstaller bugtracker < stubs/sql/mantis-source.sql

CREATE TABLE mantis_user_table (
  id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  username VARCHAR(32) NOT NULL,
  realname VARCHAR(64) NOT NULL DEFAULT '',
  email VARCHAR(64) NOT NULL DEFAULT '',
  password VARCHAR(32) NOT NULL DEFAULT '',
  enabled TINYINT NOT NULL DEFAULT 1,
  access_level SMALLINT NOT NULL DEFAULT 10
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE mantis_project_table (
  id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  name VARCHAR(128) NOT NULL,
  description TEXT NOT NULL,
  enabled TINYINT NOT NULL DEFAULT 1
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE mantis_project_user_list_table (
  project_id INT NOT NULL,
  user_id INT NOT NULL,
  access_level SMALLINT NOT NULL DEFAULT 10,
  PRIMARY KEY (project_id, user_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE mantis_project_category_table (
  project_id INT NOT NULL,
  category VARCHAR(64) NOT NULL,
  user_id INT NOT NULL DEFAULT 0,
  PRIMARY KEY (project_id, category)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE mantis_project_version_table (
  id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  project_id INT NOT NULL,
  version VARCHAR(64) NOT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE mantis_bug_text_table (
  id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  description TEXT NOT NULL,
  steps_to_reproduce TEXT NOT NULL,
  additional_information TEXT NOT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE mantis_bug_table (
  id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  project_id INT NOT NULL,
  reporter_id INT NOT NULL,
  handler_id INT NOT NULL DEFAULT 0,
  duplicate_id INT NOT NULL DEFAULT 0,
  priority SMALLINT NOT NULL DEFAULT 30,
  severity SMALLINT NOT NULL DEFAULT 50,
  reproducibility SMALLINT NOT NULL DEFAULT 10,
  status SMALLINT NOT NULL DEFAULT 10,
  resolution SMALLINT NOT NULL DEFAULT 10,
  projection SMALLINT NOT NULL DEFAULT 10,
  category VARCHAR(64) NOT NULL DEFAULT '',
  date_submitted DATETIME NOT NULL,
  last_updated DATETIME NOT NULL,
  eta SMALLINT NOT NULL DEFAULT 10,
  bug_text_id INT NOT NULL,
  os VARCHAR(32) NOT NULL DEFAULT '',
  os_build VARCHAR(32) NOT NULL DEFAULT '',
  platform VARCHAR(32) NOT NULL DEFAULT '',
  version VARCHAR(64) NOT NULL DEFAULT '',
  build VARCHAR(32) NOT NULL DEFAULT '',
  profile_id INT NOT NULL DEFAULT 0,
  view_state SMALLINT NOT NULL DEFAULT 10,
  summary VARCHAR(128) NOT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE mantis_bugnote_text_table (
  id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  note TEXT NOT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE mantis_bugnote_table (
  id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  bug_id INT NOT NULL,
  reporter_id INT NOT NULL,
  bugnote_text_id INT NOT NULL,
  date_submitted DATETIME NOT NULL,
  last_modified DATETIME NOT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE mantis_bug_file_table (
  id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  bug_id INT NOT NULL,
  title VARCHAR(250) NOT NULL DEFAULT '',
  description VARCHAR(250) NOT NULL DEFAULT '',
  filename VARCHAR(250) NOT NULL,
  filesize INT NOT NULL,
  file_type VARCHAR(250) NOT NULL,
  content LONGBLOB,
  date_added DATETIME NOT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE mantis_bug_history_table (
  id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  user_id INT NOT NULL,
  bug_id INT NOT NULL,
  date_modified DATETIME NOT NULL,
  field_name VARCHAR(32) NOT NULL,
  old_value VARCHAR(128) NOT NULL DEFAULT '',
  new_value VARCHAR(128) NOT NULL DEFAULT '',
  type SMALLINT NOT NULL DEFAULT 0
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE mantis_bug_relationship_table (
  id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  source_bug_id INT NOT NULL,
  destination_bug_id INT NOT NULL,
  relationship_type SMALLINT NOT NULL DEFAULT 0
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE mantis_custom_field_table (
  id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  name VARCHAR(64) NOT NULL,
  type SMALLINT NOT NULL DEFAULT 0,
  possible_values VARCHAR(255) NOT NULL DEFAULT '',
  default_value VARCHAR(255) NOT NULL DEFAULT '',
  require_report TINYINT NOT NULL DEFAULT 0
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE mantis_custom_field_project_table (
  field_id INT NOT NULL,
  project_id INT NOT NULL,
  sequence SMALLINT NOT NULL DEFAULT 0,
  PRIMARY KEY (field_id, project_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE mantis_custom_field_string_table (
  field_id INT NOT NULL,
  bug_id INT NOT NULL,
  value VARCHAR(255) NOT NULL DEFAULT '',
  PRIMARY KEY (field_id, bug_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE mantis_news_table (
  id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  project_id INT NOT NULL,
  poster_id INT NOT NULL,
  date_posted DATETIME NOT NULL,
  headline VARCHAR(64) NOT NULL,
  body TEXT NOT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

INSERT INTO mantis_user_table (id, username, realname, email, password, enabled, access_level) VALUES
  (1, 'carol', 'Carol White', 'carol.white@example.org', 'secret1', 1, 90),
  (2, 'dave', '', 'dave.brown@example.org', 'secret2', 1, 55);

INSERT INTO mantis_project_table (id, name, description) VALUES (1, 'Gadgets', 'The gadget project');
INSERT INTO mantis_project_user_list_table (project_id, user_id, access_level) VALUES (1, 1, 70), (1, 2, 55);
INSERT INTO mantis_project_category_table (project_id, category) VALUES (1, 'Hardware'), (1, 'Software');
INSERT INTO mantis_project_version_table (id, project_id, version) VALUES (1, 1, '0.9'), (2, 1, '1.0');

INSERT INTO mantis_bug_text_table (id, description, steps_to_reproduce, additional_information) VALUES
  (1, 'The gadget gets hot while charging.', 'Charge it for an hour.', ''),
  (2, 'The manual has a typo on page 3, see #1 for the charging part.', '', 'Found by a reader.'),
  (3, 'Charging takes too long, as in shop order #20240405123.', '', '');

INSERT INTO mantis_bug_table (id, project_id, reporter_id, handler_id, duplicate_id, priority, severity, reproducibility,
    status, resolution, projection, category, date_submitted, last_updated, eta, bug_text_id, os, platform, version, summary) VALUES
  (1, 1, 1, 2, 0, 40, 70, 10, 50, 10, 10, 'Hardware', '2024-04-01 10:00:00', '2024-04-02 11:00:00', 10, 1, 'Linux', 'x86', '1.0', 'Gadget overheats'),
  (2, 1, 2, 0, 0, 20, 20, 10, 80, 20, 10, 'Software', '2024-04-03 09:00:00', '2024-04-04 09:30:00', 10, 2, '', '', '0.9', 'Typo in manual'),
  (3, 1, 2, 1, 1, 30, 50, 30, 90, 60, 10, 'Hardware', '2024-04-05 14:00:00', '2024-04-05 15:00:00', 10, 3, 'Linux', 'x86', '1.0', 'Slow charging');

INSERT INTO mantis_bugnote_text_table (id, note) VALUES (1, 'Measured 60 degrees.'), (2, 'Fixed in the next print, as #1.');
INSERT INTO mantis_bugnote_table (id, bug_id, reporter_id, bugnote_text_id, date_submitted, last_modified) VALUES
  (1, 1, 2, 1, '2024-04-02 11:00:00', '2024-04-02 11:00:00'),
  (2, 2, 1, 2, '2024-04-04 09:30:00', '2024-04-04 09:30:00');

INSERT INTO mantis_bug_file_table (id, bug_id, title, description, filename, filesize, file_type, content, date_added) VALUES
  (1, 1, 'Temperature log', 'Measured while charging', '0000001-temperature.txt', 20, 'text/plain', 'minute 60: 60 degree', '2024-04-02 11:05:00');

INSERT INTO mantis_bug_history_table (user_id, bug_id, date_modified, field_name, old_value, new_value, type) VALUES
  (1, 2, '2024-04-04 09:30:00', 'status', '10', '80', 0),
  (1, 2, '2024-04-04 09:30:00', 'resolution', '10', '20', 0);

INSERT INTO mantis_bug_relationship_table (source_bug_id, destination_bug_id, relationship_type) VALUES (3, 1, 1);

INSERT INTO mantis_custom_field_table (id, name, type, possible_values, default_value) VALUES
  (1, 'Color', 6, 'black|white', ''), (2, 'Serial number', 0, '', '');
INSERT INTO mantis_custom_field_project_table (field_id, project_id, sequence) VALUES (1, 1, 1), (2, 1, 2);
INSERT INTO mantis_custom_field_string_table (field_id, bug_id, value) VALUES (1, 1, 'black'), (2, 1, 'SN-0042');

INSERT INTO mantis_news_table (project_id, poster_id, date_posted, headline, body) VALUES
  (1, 1, '2024-04-01 08:00:00', 'Gadgets tracker opened', 'Please report gadget bugs here.');
