-- Builds the bundled database (assets/FiveFish.db), run from the project root:
--   sqlite3 target/assets/FiveFish.db ".read src/main/db/build.sql"
-- schema.sql: the app's tables; catalogue.sql (+ pieces.sql): the media library's catalogue, which the
-- media-library stand-in serves; snapshot.sql: the app's tables filled from the catalogue as of its snapshot date.
.bail on
PRAGMA foreign_keys = ON;
BEGIN;
.read src/main/db/schema.sql
.read src/main/db/catalogue.sql
.read src/main/db/snapshot.sql
COMMIT;
PRAGMA user_version = 35;   -- FiveFishDatabaseHelper opens it at version 35
VACUUM;
