-- The app's tables, as its SQL uses them (database/, parsers/, fivefishv2/*). Column types follow the cursors
-- (ids compared with numbers and % are INTEGER). Foreign keys are those the code's delete orders and its
-- caught constraint errors rely on; the app opens the file with PRAGMA foreign_keys=ON.

CREATE TABLE Properties (property_name TEXT PRIMARY KEY NOT NULL, value TEXT);

CREATE TABLE FeedType (feed_type_id INTEGER PRIMARY KEY, feed_type_name TEXT NOT NULL);
CREATE TABLE FeedProcessed (
  feed_type_id INTEGER NOT NULL REFERENCES FeedType,
  feed_item_id TEXT NOT NULL DEFAULT '',
  ui_language_tag TEXT NOT NULL DEFAULT '',
  date_time_last_processed TEXT,
  PRIMARY KEY (feed_type_id, feed_item_id, ui_language_tag));

-- Places: 1 continent, 2 region, 3 country. The parsers empty and refill these, so nothing references them.
CREATE TABLE LocationType (type_id INTEGER PRIMARY KEY, type_name TEXT NOT NULL);
CREATE TABLE Location (
  grn_location_id INTEGER PRIMARY KEY,
  parent_location_id INTEGER,
  location_type INTEGER NOT NULL,
  default_location_name TEXT NOT NULL,
  country_code TEXT,
  french_location_name TEXT,
  mcc INTEGER);
CREATE TABLE AlternateLocationName (grn_location_id INTEGER NOT NULL, location_name TEXT NOT NULL,
  PRIMARY KEY (grn_location_id, location_name));

-- Languages
CREATE TABLE ISOList (iso_id INTEGER PRIMARY KEY, iso_code TEXT NOT NULL);
CREATE TABLE Languages (
  grn_language_id INTEGER PRIMARY KEY,
  iso_id INTEGER REFERENCES ISOList,
  macro_iso_id INTEGER REFERENCES ISOList,
  default_language_name TEXT NOT NULL,
  audio_sample INTEGER NOT NULL DEFAULT 0,
  name_in TEXT,                 -- IETF tag of the language default_language_name is written in
  locale_string TEXT,           -- the language's own IETF tag
  parent_id INTEGER REFERENCES Languages);
CREATE TABLE AlternateLanguageName (
  grn_language_id INTEGER NOT NULL REFERENCES Languages,
  language_name TEXT NOT NULL,
  name_in TEXT,                 -- IETF tag of the language this name is written in
  PRIMARY KEY (grn_language_id, language_name));
CREATE TABLE LocationLanguages (location_id INTEGER NOT NULL, language_id INTEGER NOT NULL REFERENCES Languages,
  indigenous INTEGER NOT NULL DEFAULT 0, PRIMARY KEY (location_id, language_id));
CREATE TABLE MajorLanguages (location_id INTEGER NOT NULL, grn_language_id INTEGER NOT NULL REFERENCES Languages,
  PRIMARY KEY (location_id, grn_language_id));
CREATE TABLE LanguageScripts (grn_language_id INTEGER NOT NULL REFERENCES Languages, script_code TEXT NOT NULL,
  PRIMARY KEY (grn_language_id, script_code));
CREATE VIEW view_iso_and_macro_languages AS
  SELECT L.grn_language_id, I.iso_code FROM Languages L INNER JOIN ISOList I ON I.iso_id = L.iso_id
  UNION
  SELECT L.grn_language_id, I.iso_code FROM Languages L INNER JOIN ISOList I ON I.iso_id = L.macro_iso_id;

-- Programs. org_id 0 is this library, 23 film collections, 31 Bibles.
CREATE TABLE ProgramType (
  program_type_id INTEGER PRIMARY KEY,
  org_id INTEGER NOT NULL,
  picture_name TEXT NOT NULL,   -- assets/program_pictures/<picture_name>
  collection_id TEXT,           -- film media component id (org 23)
  display_order INTEGER NOT NULL);
CREATE TABLE Copyrights (copyright_key INTEGER NOT NULL, org_id INTEGER NOT NULL, copyright_holder TEXT,
  copyright_details TEXT, copyright_url TEXT, PRIMARY KEY (copyright_key, org_id));
CREATE TABLE Programs (
  grn_program_id INTEGER PRIMARY KEY,
  grn_program_type_id INTEGER NOT NULL REFERENCES ProgramType,
  default_program_title TEXT NOT NULL,
  program_duration INTEGER NOT NULL DEFAULT 0,   -- minutes
  number_tracks INTEGER NOT NULL DEFAULT 0,      -- -1: discontinued
  downloaded INTEGER NOT NULL DEFAULT 0,
  videos INTEGER NOT NULL DEFAULT 0,
  copyright_key INTEGER,
  picture_file_name TEXT,
  date_time_last_feed_update TEXT,               -- fetchTime of the last set feed, yyyyMMddHHmmss+0000
  prefix TEXT, suffix TEXT, path TEXT, recyear TEXT, custinfo TEXT);
CREATE TABLE ProgramStates (grn_program_id INTEGER PRIMARY KEY, state_id INTEGER NOT NULL);
CREATE TABLE ProgramSets (old_grn_program_id INTEGER NOT NULL, set_id INTEGER NOT NULL REFERENCES Programs,
  PRIMARY KEY (old_grn_program_id, set_id));
CREATE TABLE LanguagesPrograms (
  program_id INTEGER NOT NULL REFERENCES Programs,
  language_id INTEGER NOT NULL REFERENCES Languages,
  isPrimary INTEGER NOT NULL DEFAULT 1,
  PRIMARY KEY (program_id, language_id));
CREATE TABLE Video (video_id INTEGER PRIMARY KEY, grn_program_id INTEGER NOT NULL REFERENCES Programs,
  reference TEXT NOT NULL);
CREATE TABLE Formats (format_id INTEGER PRIMARY KEY, format TEXT NOT NULL UNIQUE);
CREATE TABLE ProgramFormats (grn_program_id INTEGER NOT NULL, format_id INTEGER NOT NULL REFERENCES Formats,
  duration INTEGER, size INTEGER, PRIMARY KEY (grn_program_id, format_id));

-- Tracks, filled per program from its set feed
CREATE TABLE Tracks (
  grn_program_id INTEGER NOT NULL REFERENCES Programs,
  track_id INTEGER NOT NULL,
  lang_id INTEGER,
  track_file_name TEXT,
  track_file_name_on_server TEXT,
  track_duration INTEGER NOT NULL DEFAULT 0,
  track_size INTEGER NOT NULL DEFAULT 0,
  track_size_low_quality INTEGER NOT NULL DEFAULT 0,
  track_size_high_quality INTEGER NOT NULL DEFAULT 0,
  track_picture TEXT,
  track_downloaded INTEGER NOT NULL DEFAULT 0,
  script_id TEXT,
  script_picture_number INTEGER,
  PRIMARY KEY (grn_program_id, track_id));
CREATE TABLE TrackTitle (grn_program_id INTEGER NOT NULL, track_id INTEGER NOT NULL, language_tag TEXT NOT NULL,
  track_title TEXT, PRIMARY KEY (grn_program_id, track_id, language_tag),
  FOREIGN KEY (grn_program_id, track_id) REFERENCES Tracks (grn_program_id, track_id));
CREATE TABLE TrackScriptLanguage (grn_program_id INTEGER NOT NULL, track_id INTEGER NOT NULL,
  ui_language_tag TEXT NOT NULL, script_language_tag TEXT, PRIMARY KEY (grn_program_id, track_id, ui_language_tag));
CREATE TABLE ScriptVersion (script_id TEXT NOT NULL, picture_number INTEGER NOT NULL, language_tag TEXT NOT NULL,
  bible_ref TEXT, script_text TEXT, PRIMARY KEY (script_id, picture_number, language_tag));
CREATE TABLE TrackImages (grn_program_id INTEGER NOT NULL, track_id INTEGER NOT NULL, sequence_number INTEGER NOT NULL,
  picture_file_name TEXT NOT NULL, percentage_points_of_track_duration INTEGER NOT NULL,   -- tenths of a percent
  PRIMARY KEY (grn_program_id, track_id, sequence_number));
-- Older form of TrackImages (per script picture), still read as a fallback and by the migration
CREATE TABLE TrackImage (script_id TEXT NOT NULL, picture_number INTEGER NOT NULL, sequence_number INTEGER NOT NULL,
  picture_file_name TEXT NOT NULL, percentage_of_track_duration INTEGER NOT NULL,
  PRIMARY KEY (script_id, picture_number, sequence_number));
CREATE TABLE CheckedFiles (filename TEXT PRIMARY KEY NOT NULL, moddate TEXT);

-- Films (org 23) and Bibles (org 31)
CREATE TABLE JfLanguages (grn_language_id INTEGER NOT NULL REFERENCES Languages, jf_language_id INTEGER NOT NULL,
  PRIMARY KEY (grn_language_id, jf_language_id));
CREATE TABLE JfMediaComponentsLanguages (jf_media_component_id TEXT NOT NULL, jf_language_id INTEGER NOT NULL,
  PRIMARY KEY (jf_media_component_id, jf_language_id));
CREATE TABLE DbpLanguages (dbp_language_id TEXT NOT NULL, grn_language_id INTEGER NOT NULL REFERENCES Languages,
  PRIMARY KEY (dbp_language_id, grn_language_id));
CREATE TABLE DbpVersions (
  version_id TEXT NOT NULL,     -- DBP language id (3 characters) + version code
  dbp_language_id TEXT NOT NULL,
  version_name TEXT,
  language_name TEXT,
  dbp_program_type_id INTEGER NOT NULL REFERENCES ProgramType,
  is_drama INTEGER,
  drama_and_nondrama INTEGER NOT NULL DEFAULT 0,
  has_audio INTEGER NOT NULL DEFAULT 0,
  has_text INTEGER NOT NULL DEFAULT 0,
  has_video INTEGER,
  expiration TEXT,              -- yyyyMMddHHmmss+0000
  PRIMARY KEY (version_id, dbp_program_type_id));
CREATE TABLE DblBibles (dbl_id TEXT PRIMARY KEY NOT NULL, grn_language_id INTEGER NOT NULL REFERENCES Languages,
  name TEXT NOT NULL, name_local TEXT, has_audio INTEGER NOT NULL DEFAULT 0,
  program_type_id INTEGER NOT NULL REFERENCES ProgramType);
