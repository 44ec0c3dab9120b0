-- The app's tables as the catalogue stood on the snapshot date: what the language feed had delivered by then.
-- Track details are not bundled; the app fetches them per program (set feed) when they are shown.
CREATE TEMP VIEW snap AS SELECT value AS date FROM CatalogueSetting WHERE name = 'snapshot';

INSERT INTO Properties VALUES ('version', '35');

INSERT INTO FeedType VALUES (1, 'Language all'), (3, 'Location all'), (6, 'Subregions'), (7, 'Location languages'),
  (99, 'DB Migration');
INSERT INTO FeedProcessed (feed_type_id, date_time_last_processed) SELECT feed_type_id, (SELECT date FROM snap)
FROM FeedType WHERE feed_type_id IN (1, 3, 6, 7);

INSERT INTO Formats VALUES (1, 'mp3'), (2, 'mp3-low'), (3, '3gp'), (4, 'v-mp4'), (5, 'v-mp4-low'), (6, 'mp4'),
  (7, 'mp4-low'), (8, 'v-preview'), (9, 'avi');

INSERT INTO LocationType VALUES (1, 'Continent'), (2, 'Region'), (3, 'Country');
INSERT INTO Location (grn_location_id, parent_location_id, location_type, default_location_name)
SELECT region_id, continent_id, CASE WHEN continent_id IS NULL THEN 1 ELSE 2 END, name FROM CatalogueRegion;
INSERT INTO Location SELECT 100 + row_number() OVER (ORDER BY name), region_id, 3, name, country_code, french_name, mcc
FROM CatalogueCountry;
INSERT INTO AlternateLocationName SELECT L.grn_location_id, C.other_names FROM CatalogueCountry C
JOIN Location L ON L.country_code = C.country_code WHERE C.other_names IS NOT NULL;
INSERT INTO AlternateLocationName SELECT grn_location_id, french_location_name FROM Location
WHERE french_location_name <> default_location_name;

INSERT INTO ProgramType VALUES
  (1, 0, 'category_1.jpg', NULL, 1), (2, 0, 'category_2.jpg', NULL, 2), (3, 0, 'category_3.jpg', NULL, 3),
  (4, 0, 'category_4.jpg', NULL, 4), (5, 0, 'category_5.jpg', NULL, 5), (6, 0, 'category_6.jpg', NULL, 6),
  (7, 0, 'category_7.jpg', NULL, 7), (8, 0, 'category_8.jpg', NULL, 8), (9, 0, 'category_9.jpg', NULL, 9),
  (10, 0, 'category_10.jpg', NULL, 10),
  (23100, 23, 'category_film.jpg', '1_jf-0-0', 11), (23101, 23, 'category_film.jpg', '1_cl-0-0', 12),
  (23102, 23, 'category_film.jpg', '2_GOJ-0-0', 13), (23103, 23, 'category_film.jpg', '1_wl-0-0', 14),
  (31218, 31, 'category_bible.jpg', NULL, 15), (31221, 31, 'category_bible.jpg', NULL, 16),
  (31222, 31, 'category_bible.jpg', NULL, 17), (31223, 31, 'category_bible.jpg', NULL, 18),
  (31300, 31, 'category_bible.jpg', NULL, 19), (31301, 31, 'category_bible.jpg', NULL, 20),
  (31342, 31, 'category_bible.jpg', NULL, 21);
INSERT INTO Copyrights VALUES
  (1, 0, 'Media Library Recordings', NULL, 'https://ministry.example/copyright'),
  (2, 0, 'Media Library Recordings and local partners', 'Recorded and produced together with local churches.', NULL),
  (3, 0, 'Media Library Recordings', 'Free to copy and share, unaltered and not for sale.', 'https://ministry.example/copyright');

-- Languages known on the snapshot date, parents first
INSERT INTO ISOList (iso_code) SELECT code FROM (
  SELECT iso AS code, min(grn_language_id) AS first FROM CatalogueLanguage, snap WHERE iso IS NOT NULL AND updated <= date GROUP BY iso
  UNION SELECT macro, min(grn_language_id) FROM CatalogueLanguage, snap WHERE macro IS NOT NULL AND updated <= date GROUP BY macro)
ORDER BY first, code;
INSERT INTO Languages
SELECT L.grn_language_id, (SELECT iso_id FROM ISOList WHERE iso_code = L.iso), (SELECT iso_id FROM ISOList WHERE iso_code = L.macro),
       L.name, L.audio_sample, 'en', L.ietf, L.parent_id
FROM CatalogueLanguage L, snap WHERE L.updated <= date ORDER BY L.parent_id IS NOT NULL, L.parent_id, L.grn_language_id;
INSERT INTO AlternateLanguageName SELECT N.grn_language_id, N.name, N.ietf FROM CatalogueLanguageName N
JOIN Languages L ON L.grn_language_id = N.grn_language_id;
INSERT INTO JfLanguages SELECT grn_language_id, jf_language_id FROM CatalogueLanguage, snap
WHERE jf_language_id IS NOT NULL AND updated <= date;
INSERT INTO LocationLanguages SELECT L.grn_location_id, LC.grn_language_id, LC.indigenous FROM CatalogueLanguageCountry LC
JOIN Languages ON Languages.grn_language_id = LC.grn_language_id JOIN Location L ON L.country_code = LC.country_code;

-- Programs available on the snapshot date; the others known then have their state
CREATE TEMP VIEW known AS SELECT P.* FROM CatalogueProgram P, snap
WHERE P.updated <= date AND (P.withdrawn IS NULL OR P.withdrawn > date);
INSERT INTO Programs (grn_program_id, grn_program_type_id, default_program_title, program_duration, number_tracks,
  videos, copyright_key, picture_file_name)
SELECT P.grn_program_id, S.program_type_id, S.title,
       CASE WHEN S.video_seconds IS NOT NULL THEN (S.video_seconds + 59) / 60
            ELSE (SELECT (sum(duration) + 59) / 60 FROM CatalogueTrack T WHERE T.grn_program_id = P.grn_program_id) END,
       S.track_count, S.video_seconds IS NOT NULL, P.copyright_key, P.picture
FROM known P JOIN CatalogueSeries S ON S.series_id = P.series_id WHERE P.state = 9;
INSERT INTO ProgramStates SELECT grn_program_id, state FROM known WHERE state <> 9;
INSERT INTO ProgramSets SELECT O.old_grn_program_id, O.grn_program_id FROM CatalogueOldProgram O
JOIN Programs P ON P.grn_program_id = O.grn_program_id;
INSERT INTO LanguagesPrograms SELECT PL.grn_program_id, PL.grn_language_id, PL.is_primary FROM CatalogueProgramLanguage PL
JOIN Programs P ON P.grn_program_id = PL.grn_program_id JOIN Languages L ON L.grn_language_id = PL.grn_language_id;
INSERT INTO Video (grn_program_id, reference) SELECT P.grn_program_id, C.youtube FROM Programs P
JOIN CatalogueProgram C ON C.grn_program_id = P.grn_program_id WHERE C.youtube IS NOT NULL;

-- Films and Bibles offered in some of the languages
INSERT INTO JfMediaComponentsLanguages
SELECT PT.collection_id, J.jf_language_id FROM ProgramType PT, JfLanguages J
WHERE PT.org_id = 23 AND (PT.program_type_id = 23100 OR J.jf_language_id % (PT.program_type_id - 23098) = 0);
-- (the Bibles are those the Bible stand-in serves: stubs/server/data/bible.json)
INSERT INTO DbpLanguages VALUES ('ENG', 101);
INSERT INTO DbpVersions VALUES
  ('ENGAUV', 'ENG', 'Authorized Version', 'English', 31218, 0, 0, 1, 1, 0, '20991231000000+0000'),
  ('ENGKJV', 'ENG', 'King James Version', 'English', 31222, 1, 1, 1, 1, 0, '20991231000000+0000'),
  ('ENGKJV', 'ENG', 'King James Version', 'English', 31342, 0, 0, 0, 0, 1, '20991231000000+0000');
INSERT INTO DblBibles VALUES
  ('de4e12af7f28f599-01', 101, 'King James (Authorised) Version', 'King James (Authorised) Version', 1, 31300);
