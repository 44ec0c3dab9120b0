-- The media library's catalogue: what its server holds, with a date on every language and program. The
-- media-library stand-in (stubs/server/java/standin) answers from these tables; snapshot.sql fills the app's
-- tables from them as they stood on the snapshot date. The app itself never reads the Catalogue* tables.
-- Dates are feed dates: yyyyMMddHHmmss+0000, so they compare as text.

CREATE TABLE CatalogueSetting (name TEXT PRIMARY KEY, value TEXT NOT NULL);
INSERT INTO CatalogueSetting VALUES
  ('snapshot', '20250601000000+0000'),          -- the bundled database's state
  ('refresh_interval', '7'),                      -- days between language feed checks
  ('youtube', 'https://m.youtube.com/watch?v='),
  ('ministry', 'https://ministry.example/');

CREATE TABLE CatalogueCountry (country_code TEXT PRIMARY KEY, name TEXT NOT NULL, french_name TEXT NOT NULL,
  mcc INTEGER, region_id INTEGER NOT NULL, other_names TEXT);
CREATE TABLE CatalogueRegion (region_id INTEGER PRIMARY KEY, name TEXT NOT NULL, continent_id INTEGER);
CREATE TABLE CatalogueOffice (contact TEXT PRIMARY KEY, country_code TEXT NOT NULL, language TEXT NOT NULL,
  name TEXT NOT NULL, continent_id INTEGER);   -- continent_id: the office answering for a whole continent

CREATE TABLE CatalogueLanguage (
  grn_language_id INTEGER PRIMARY KEY,
  name TEXT NOT NULL,
  iso TEXT, macro TEXT, ietf TEXT,
  native_name TEXT,
  parent_id INTEGER,
  audio_sample INTEGER NOT NULL DEFAULT 0,
  jf_language_id INTEGER,
  countries TEXT NOT NULL,                       -- ISO country codes, home first; '*' marks an indigenous language
  updated TEXT NOT NULL);
CREATE TABLE CatalogueLanguageName (grn_language_id INTEGER NOT NULL, name TEXT NOT NULL, ietf TEXT,
  PRIMARY KEY (grn_language_id, name));
CREATE TABLE CatalogueLanguageCountry (grn_language_id INTEGER NOT NULL, country_code TEXT NOT NULL,
  indigenous INTEGER NOT NULL, position INTEGER NOT NULL, PRIMARY KEY (grn_language_id, country_code));

-- What a track is about: stories (with a Bible reference and a script) and topics
CREATE TABLE CataloguePiece (piece_id INTEGER PRIMARY KEY, title_en TEXT NOT NULL, title_fr TEXT NOT NULL,
  title_es TEXT NOT NULL, bible TEXT, script TEXT);
-- A series is recorded in many languages; each recording is a program. Tracks are pieces first_piece.. or,
-- without pieces, track_title with the track number.
CREATE TABLE CatalogueSeries (series_id INTEGER PRIMARY KEY, program_type_id INTEGER NOT NULL, title TEXT NOT NULL,
  first_piece INTEGER, track_count INTEGER NOT NULL, track_title TEXT, video_seconds INTEGER);

CREATE TABLE CatalogueProgram (
  grn_program_id INTEGER PRIMARY KEY,
  series_id INTEGER NOT NULL REFERENCES CatalogueSeries,
  grn_language_id INTEGER NOT NULL,              -- primary language
  state INTEGER NOT NULL,                        -- 9 available, 3 in preparation
  picture TEXT, copyright_key INTEGER, youtube TEXT, recyear TEXT, custinfo TEXT, slideshow INTEGER NOT NULL,
  updated TEXT NOT NULL,
  withdrawn TEXT);                               -- date the program was withdrawn
CREATE TABLE CatalogueProgramLanguage (grn_program_id INTEGER NOT NULL, grn_language_id INTEGER NOT NULL,
  is_primary INTEGER NOT NULL, PRIMARY KEY (grn_program_id, grn_language_id));
CREATE INDEX IX_CATALOGUEPROGRAMLANGUAGE_LANGUAGE ON CatalogueProgramLanguage (grn_language_id);
CREATE TABLE CatalogueOldProgram (old_grn_program_id INTEGER NOT NULL, grn_program_id INTEGER NOT NULL,
  PRIMARY KEY (old_grn_program_id, grn_program_id));
CREATE TABLE CatalogueTrack (
  grn_program_id INTEGER NOT NULL,
  track_id INTEGER NOT NULL,
  piece_id INTEGER,
  title TEXT NOT NULL,                           -- English title
  duration INTEGER NOT NULL,                     -- seconds
  lang_id INTEGER NOT NULL,
  picture TEXT,
  script_id TEXT, picno INTEGER,
  PRIMARY KEY (grn_program_id, track_id));
CREATE TABLE CatalogueTrackPicture (grn_program_id INTEGER NOT NULL, track_id INTEGER NOT NULL,
  sequence_number INTEGER NOT NULL, image TEXT NOT NULL, ratio INTEGER NOT NULL,
  PRIMARY KEY (grn_program_id, track_id, sequence_number));

INSERT INTO CatalogueRegion VALUES
  (1, 'Africa', NULL), (2, 'The Americas', NULL), (3, 'Asia', NULL), (4, 'Europe', NULL), (5, 'Oceania', NULL),
  (11, 'Eastern Africa', 1), (12, 'Middle Africa', 1), (13, 'Northern Africa', 1), (14, 'Southern Africa', 1),
  (15, 'Western Africa', 1), (21, 'Caribbean', 2), (22, 'Central America', 2), (23, 'South America', 2),
  (24, 'Northern America', 2), (31, 'Eastern Asia', 3), (32, 'South-Eastern Asia', 3), (33, 'Southern Asia', 3),
  (34, 'Western Asia', 3), (35, 'Central Asia', 3), (41, 'Eastern Europe', 4), (42, 'Northern Europe', 4),
  (43, 'Southern Europe', 4), (44, 'Western Europe', 4), (51, 'Australia and New Zealand', 5), (52, 'Melanesia', 5);

INSERT INTO CatalogueCountry VALUES
  ('KE', 'Kenya', 'Kenya', 639, 11, NULL), ('TZ', 'Tanzania', 'Tanzanie', 640, 11, NULL),
  ('UG', 'Uganda', 'Ouganda', 641, 11, NULL), ('ET', 'Ethiopia', 'Éthiopie', 636, 11, 'Abyssinia'),
  ('MG', 'Madagascar', 'Madagascar', 646, 11, NULL), ('MZ', 'Mozambique', 'Mozambique', 643, 11, NULL),
  ('ZM', 'Zambia', 'Zambie', 645, 11, NULL), ('ZW', 'Zimbabwe', 'Zimbabwe', 648, 11, NULL),
  ('CM', 'Cameroon', 'Cameroun', 624, 12, NULL), ('CD', 'Congo, Democratic Republic of', 'Congo (République démocratique du)', 630, 12, 'Zaire'),
  ('TD', 'Chad', 'Tchad', 622, 12, NULL), ('EG', 'Egypt', 'Égypte', 602, 13, NULL),
  ('MA', 'Morocco', 'Maroc', 604, 13, NULL), ('ZA', 'South Africa', 'Afrique du Sud', 655, 14, NULL),
  ('NG', 'Nigeria', 'Nigéria', 621, 15, NULL), ('GH', 'Ghana', 'Ghana', 620, 15, 'Gold Coast'),
  ('SN', 'Senegal', 'Sénégal', 608, 15, NULL), ('ML', 'Mali', 'Mali', 610, 15, NULL),
  ('NE', 'Niger', 'Niger', 614, 15, NULL), ('CI', 'Côte d''Ivoire', 'Côte d''Ivoire', 612, 15, 'Ivory Coast'),
  ('HT', 'Haiti', 'Haïti', 372, 21, NULL), ('GT', 'Guatemala', 'Guatemala', 704, 22, NULL),
  ('MX', 'Mexico', 'Mexique', 334, 22, NULL), ('PE', 'Peru', 'Pérou', 716, 23, NULL),
  ('BO', 'Bolivia', 'Bolivie', 736, 23, NULL), ('EC', 'Ecuador', 'Équateur', 740, 23, NULL),
  ('CO', 'Colombia', 'Colombie', 732, 23, NULL), ('BR', 'Brazil', 'Brésil', 724, 23, NULL),
  ('US', 'United States of America', 'États-Unis', 310, 24, 'USA'), ('CA', 'Canada', 'Canada', 302, 24, NULL),
  ('CN', 'China', 'Chine', 460, 31, NULL), ('JP', 'Japan', 'Japon', 440, 31, NULL),
  ('VN', 'Viet Nam', 'Viêt Nam', 452, 32, 'Vietnam'), ('TH', 'Thailand', 'Thaïlande', 520, 32, 'Siam'),
  ('MM', 'Myanmar', 'Myanmar', 414, 32, 'Burma'), ('ID', 'Indonesia', 'Indonésie', 510, 32, NULL),
  ('PH', 'Philippines', 'Philippines', 515, 32, NULL), ('IN', 'India', 'Inde', 404, 33, NULL),
  ('NP', 'Nepal', 'Népal', 429, 33, NULL), ('BD', 'Bangladesh', 'Bangladesh', 470, 33, NULL),
  ('PK', 'Pakistan', 'Pakistan', 410, 33, NULL), ('IR', 'Iran', 'Iran', 432, 33, 'Persia'),
  ('TR', 'Turkey', 'Turquie', 286, 34, 'Türkiye'), ('KG', 'Kyrgyzstan', 'Kirghizistan', 437, 35, 'Kirghizia'),
  ('RU', 'Russian Federation', 'Russie', 250, 41, 'Russia'), ('GB', 'United Kingdom', 'Royaume-Uni', 234, 42, 'Great Britain'),
  ('ES', 'Spain', 'Espagne', 214, 43, NULL), ('PT', 'Portugal', 'Portugal', 268, 43, NULL),
  ('FR', 'France', 'France', 208, 44, NULL), ('DE', 'Germany', 'Allemagne', 262, 44, NULL),
  ('AU', 'Australia', 'Australie', 505, 51, NULL), ('NZ', 'New Zealand', 'Nouvelle-Zélande', 530, 51, 'Aotearoa'),
  ('PG', 'Papua New Guinea', 'Papouasie-Nouvelle-Guinée', 537, 52, NULL), ('SB', 'Solomon Islands', 'Îles Salomon', 540, 52, NULL),
  ('VU', 'Vanuatu', 'Vanuatu', 541, 52, NULL), ('FJ', 'Fiji', 'Fidji', 542, 52, NULL);

INSERT INTO CatalogueOffice VALUES
  ('au', 'AU', 'en', 'Media Library Australia', 5), ('za', 'ZA', 'en', 'Media Library Southern Africa', 1),
  ('ke', 'KE', 'sw', 'Maktaba ya Sauti Afrika Mashariki', NULL), ('ng', 'NG', 'en', 'Media Library Nigeria', NULL),
  ('in', 'IN', 'en', 'Media Library India', 3), ('ph', 'PH', 'en', 'Media Library Philippines', NULL),
  ('us', 'US', 'en', 'Media Library North America', 2), ('br', 'BR', 'pt', 'Biblioteca de Áudio Brasil', NULL),
  ('mx', 'MX', 'es', 'Biblioteca de Audio México', NULL), ('gb', 'GB', 'en', 'Media Library Europe', 4),
  ('fr', 'FR', 'fr', 'Médiathèque France', NULL);

-- Languages with their ISO 639-3 code (macrolanguage code where there is one) and where they are spoken.
-- Each further country also gets a variant of the language (generated below).
INSERT INTO CatalogueLanguage (grn_language_id, name, iso, macro, ietf, native_name, audio_sample, jf_language_id, countries, updated)
SELECT column1, column2, column3, column4, column5, column6, column7, column8, column9,
       printf('%04d%02d%02d%02d0000+0000', 2019 + column1 % 6, 1 + column1 % 12, 1 + column1 % 28, column1 % 24)
FROM (VALUES
  (101, 'English', 'eng', NULL, 'en', 'English', 1, 529, 'GB* US AU NZ CA KE NG'),
  (102, 'French', 'fra', NULL, 'fr', 'Français', 1, 496, 'FR* CM CI SN CD ML NE TD MG HT'),
  (103, 'Spanish', 'spa', NULL, 'es', 'Español', 1, 21028, 'ES* MX GT PE BO EC CO US'),
  (104, 'Portuguese', 'por', NULL, 'pt', 'Português', 1, 584, 'PT* BR MZ'),
  (105, 'Swahili', 'swh', 'swa', 'sw', 'Kiswahili', 1, 4036, 'TZ* KE* UG CD'),
  (106, 'Amharic', 'amh', NULL, 'am', 'አማርኛ', 1, 1942, 'ET*'),
  (107, 'Hausa', 'hau', NULL, 'ha', 'Hausa', 1, 7232, 'NG* NE* GH'),
  (108, 'Yoruba', 'yor', NULL, 'yo', 'Èdè Yorùbá', 1, 7247, 'NG*'),
  (109, 'Igbo', 'ibo', NULL, 'ig', 'Asụsụ Igbo', 0, 6460, 'NG*'),
  (110, 'Zulu', 'zul', NULL, 'zu', 'isiZulu', 1, 6512, 'ZA*'),
  (111, 'Xhosa', 'xho', NULL, 'xh', 'isiXhosa', 0, NULL, 'ZA*'),
  (112, 'Afrikaans', 'afr', NULL, 'af', 'Afrikaans', 1, 5871, 'ZA*'),
  (113, 'Malagasy, Plateau', 'plt', 'mlg', 'mg', 'Malagasy', 0, NULL, 'MG*'),
  (114, 'Lingala', 'lin', NULL, 'ln', 'Lingála', 1, NULL, 'CD*'),
  (115, 'Wolof', 'wol', NULL, 'wo', 'Wolof', 0, NULL, 'SN*'),
  (116, 'Bambara', 'bam', NULL, 'bm', 'Bamanankan', 0, NULL, 'ML*'),
  (117, 'Twi', 'twi', 'aka', 'tw', 'Twi', 1, NULL, 'GH*'),
  (118, 'Shona', 'sna', NULL, 'sn', 'chiShona', 0, NULL, 'ZW*'),
  (119, 'Bemba', 'bem', NULL, 'bem', 'Ichibemba', 0, NULL, 'ZM*'),
  (120, 'Luganda', 'lug', NULL, 'lg', 'Oluganda', 1, NULL, 'UG*'),
  (121, 'Oromo, West Central', 'gaz', 'orm', 'om', 'Afaan Oromoo', 0, NULL, 'ET* KE*'),
  (122, 'Arabic, Egyptian', 'arz', 'ara', 'ar-EG', 'مصري', 1, NULL, 'EG*'),
  (123, 'Arabic, Moroccan', 'ary', 'ara', 'ar-MA', 'الدارجة', 0, NULL, 'MA*'),
  (124, 'Fulfulde, Adamawa', 'fub', 'ful', 'ff', 'Fulfulde', 0, NULL, 'CM* TD* NG*'),
  (125, 'Quechua, Cusco', 'quz', 'que', 'qu-PE', 'Qusqu runasimi', 1, NULL, 'PE*'),
  (126, 'Quechua, North Bolivian', 'qul', 'que', 'qu-BO', 'Runasimi', 0, NULL, 'BO*'),
  (127, 'Aymara, Central', 'ayr', 'aym', 'ay', 'Aymar aru', 0, NULL, 'BO* PE*'),
  (128, 'K''iche''', 'quc', NULL, 'quc', 'K''iche''', 0, NULL, 'GT*'),
  (129, 'Nahuatl, Central', 'nhn', NULL, 'nhn', 'Nawatlahtolli', 0, NULL, 'MX*'),
  (130, 'Haitian Creole', 'hat', NULL, 'ht', 'Kreyòl ayisyen', 1, NULL, 'HT*'),
  (131, 'Hindi', 'hin', NULL, 'hi', 'हिन्दी', 1, 6464, 'IN* NP'),
  (132, 'Bengali', 'ben', NULL, 'bn', 'বাংলা', 1, 6807, 'BD* IN*'),
  (133, 'Nepali', 'npi', 'nep', 'ne', 'नेपाली', 1, NULL, 'NP*'),
  (134, 'Urdu', 'urd', NULL, 'ur', 'اردو', 0, NULL, 'PK* IN*'),
  (135, 'Tamil', 'tam', NULL, 'ta', 'தமிழ்', 1, NULL, 'IN*'),
  (136, 'Chinese, Mandarin', 'cmn', 'zho', 'zh', '普通话', 1, 20615, 'CN*'),
  (137, 'Chinese, Yue', 'yue', 'zho', 'yue', '粵語', 0, NULL, 'CN*'),
  (138, 'Vietnamese', 'vie', NULL, 'vi', 'Tiếng Việt', 1, 6885, 'VN*'),
  (139, 'Thai', 'tha', NULL, 'th', 'ภาษาไทย', 1, NULL, 'TH*'),
  (140, 'Burmese', 'mya', NULL, 'my', 'မြန်မာဘာသာ', 0, NULL, 'MM*'),
  (141, 'Indonesian', 'ind', 'msa', 'id', 'Bahasa Indonesia', 1, 16639, 'ID*'),
  (142, 'Tagalog', 'tgl', NULL, 'tl', 'Tagalog', 1, NULL, 'PH*'),
  (143, 'Cebuano', 'ceb', NULL, 'ceb', 'Sinugboanon', 0, NULL, 'PH*'),
  (144, 'Tok Pisin', 'tpi', NULL, 'tpi', 'Tok Pisin', 1, NULL, 'PG*'),
  (145, 'Fijian', 'fij', NULL, 'fj', 'Na vosa vakaviti', 0, NULL, 'FJ*'),
  (146, 'Bislama', 'bis', NULL, 'bi', 'Bislama', 0, NULL, 'VU*'),
  (147, 'Pijin', 'pis', NULL, 'pis', 'Pijin', 0, NULL, 'SB*'),
  (148, 'Maori', 'mri', NULL, 'mi', 'Te reo Māori', 1, NULL, 'NZ*'),
  (149, 'Russian', 'rus', NULL, 'ru', 'Русский', 1, 3804, 'RU* KG'),
  (150, 'Kyrgyz', 'kir', NULL, 'ky', 'Кыргызча', 0, NULL, 'KG*'),
  (151, 'Persian, Iranian', 'pes', 'fas', 'fa', 'فارسی', 1, 6788, 'IR*'),
  (152, 'Turkish', 'tur', NULL, 'tr', 'Türkçe', 1, 5541, 'TR*'),
  (153, 'German', 'deu', NULL, 'de', 'Deutsch', 1, 1106, 'DE*'),
  (154, 'Pitjantjatjara', 'pjt', NULL, 'pjt', 'Pitjantjatjara', 0, NULL, 'AU*'),
  (155, 'Kriol', 'rop', NULL, 'rop', 'Kriol', 0, NULL, 'AU*'),
  (156, 'Japanese', 'jpn', NULL, 'ja', '日本語', 1, 7083, 'JP*'),
  (157, 'Inuktitut, Eastern Canadian', 'ike', 'iku', 'iu', 'ᐃᓄᒃᑎᑐᑦ', 0, NULL, 'CA*'),
  (158, 'Navajo', 'nav', NULL, 'nv', 'Diné bizaad', 0, NULL, 'US*'),
  -- language groups named by a macrolanguage code only
  (190, 'Arabic', NULL, 'ara', 'ar', 'العربية', 0, NULL, 'EG MA'),
  (191, 'Chinese', NULL, 'zho', 'zh', '中文', 0, NULL, 'CN'));

-- Names in other languages: the language's own name, and French and Spanish names of the larger ones
INSERT INTO CatalogueLanguageName SELECT grn_language_id, native_name, ietf FROM CatalogueLanguage WHERE native_name <> name;
INSERT INTO CatalogueLanguageName VALUES
  (101, 'Anglais', 'fr'), (101, 'Inglés', 'es'), (102, 'Francés', 'es'), (103, 'Espagnol', 'fr'),
  (104, 'Portugais', 'fr'), (104, 'Portugués', 'es'), (105, 'Souahéli', 'fr'), (105, 'Suajili', 'es'),
  (107, 'Haoussa', 'fr'), (110, 'Zoulou', 'fr'), (122, 'Arabe égyptien', 'fr'), (122, 'Árabe egipcio', 'es'),
  (131, 'Hindi', 'fr'), (136, 'Chinois mandarin', 'fr'), (136, 'Chino mandarín', 'es'), (149, 'Russe', 'fr'),
  (149, 'Ruso', 'es'), (151, 'Farsi', 'en'), (153, 'Allemand', 'fr'), (153, 'Alemán', 'es'),
  (190, 'Arabe', 'fr'), (190, 'Árabe', 'es'), (191, 'Chinois', 'fr'), (191, 'Chino', 'es');

-- Where each language is spoken, from its countries list
WITH RECURSIVE split(id, rest, code, position) AS (
  SELECT grn_language_id, countries || ' ', NULL, 0 FROM CatalogueLanguage
  UNION ALL
  SELECT id, substr(rest, instr(rest, ' ') + 1), substr(rest, 1, instr(rest, ' ') - 1), position + 1
  FROM split WHERE rest <> '')
INSERT INTO CatalogueLanguageCountry
SELECT id, replace(code, '*', ''), code LIKE '%*', position FROM split WHERE code IS NOT NULL;

-- A variant of each language in each further country where it is spoken, such as "Swahili: Kenya"; the variants
-- of language 101-107 in the fifth country and beyond came after the snapshot
INSERT INTO CatalogueLanguage (grn_language_id, name, iso, macro, ietf, native_name, parent_id, audio_sample,
  jf_language_id, countries, updated)
SELECT 1000 + row_number() OVER (ORDER BY LC.grn_language_id, LC.position),
       L.name || ': ' || C.name, NULL, NULL, L.ietf || '-' || C.country_code, L.native_name, L.grn_language_id,
       0, NULL, C.country_code || (CASE LC.indigenous WHEN 1 THEN '*' ELSE '' END),
       CASE WHEN LC.position > 4 AND L.grn_language_id < 108
            THEN printf('2025%02d%02d120000+0000', 6 + LC.position % 6, 1 + L.grn_language_id % 28)
            ELSE printf('%04d%02d%02d090000+0000', 2020 + LC.position % 5, 1 + (L.grn_language_id + LC.position) % 12, 1 + LC.position) END
FROM CatalogueLanguageCountry LC
JOIN CatalogueLanguage L ON L.grn_language_id = LC.grn_language_id
JOIN CatalogueCountry C ON C.country_code = LC.country_code
WHERE LC.position > 1 AND L.iso IS NOT NULL;
INSERT INTO CatalogueLanguageCountry SELECT grn_language_id, replace(countries, '*', ''), countries LIKE '%*', 1
FROM CatalogueLanguage WHERE parent_id IS NOT NULL;
INSERT INTO CatalogueLanguageName SELECT V.grn_language_id, P.native_name || ' (' || C.name || ')', P.ietf
FROM CatalogueLanguage V JOIN CatalogueLanguage P ON P.grn_language_id = V.parent_id
JOIN CatalogueCountry C ON C.country_code = replace(V.countries, '*', '')
WHERE P.name <> P.native_name;
UPDATE CatalogueLanguage SET parent_id = 190 WHERE grn_language_id IN (122, 123);
UPDATE CatalogueLanguage SET parent_id = 191 WHERE grn_language_id IN (136, 137);

.read src/main/db/pieces.sql

INSERT INTO CatalogueSeries VALUES
  (1, 6, 'Picture Lessons 1: Creation and Fall', 1, 6, NULL, NULL),
  (2, 6, 'Picture Lessons 2: The Fathers', 7, 6, NULL, NULL),
  (3, 6, 'Picture Lessons 3: Out of Egypt', 13, 6, NULL, NULL),
  (4, 6, 'Picture Lessons 4: Judges and Kings', 19, 6, NULL, NULL),
  (5, 6, 'Picture Lessons 5: Prophets and Exile', 25, 6, NULL, NULL),
  (6, 6, 'Picture Lessons 6: The Life of Jesus', 31, 6, NULL, NULL),
  (7, 6, 'Picture Lessons 7: Death and Resurrection', 37, 6, NULL, NULL),
  (8, 6, 'Picture Lessons 8: The Early Church', 43, 6, NULL, NULL),
  (9, 1, 'The Way of Life', 101, 8, NULL, NULL),
  (10, 1, 'Words of Hope', 113, 8, NULL, NULL),
  (11, 2, 'Stories of Jesus', 31, 12, NULL, NULL),
  (12, 2, 'Stories of God''s People', 13, 12, NULL, NULL),
  (13, 3, 'Scripture Readings: Luke', NULL, 24, 'Luke %d', NULL),
  (14, 4, 'Songs of Praise', 116, 9, NULL, NULL),
  (15, 5, 'Teaching for New Believers', 102, 12, NULL, NULL),
  (16, 5, 'Health and Hope', 115, 5, NULL, NULL),
  (17, 7, 'The Life of Jesus (film)', NULL, 0, NULL, 7620),
  (18, 8, 'Bible Stories for Children', 1, 12, NULL, NULL),
  (19, 9, 'Testimonies', NULL, 6, 'Testimony %d', NULL),
  (20, 10, 'The Lost Son (drama)', NULL, 5, 'Scene %d', NULL),
  (21, 7, 'From Creation to Christ (film)', NULL, 0, NULL, 2460);

-- Programs: each language records a share of the series (base languages 13-20, variants 6-10). Program ids
-- run from 10001 in language order; one in sixty was withdrawn (before or after the snapshot) and replaced by
-- the next, one in forty-five is still in preparation, and the last program of every fourth language came
-- after the snapshot.
WITH RECURSIVE n(k) AS (SELECT 0 UNION ALL SELECT k + 1 FROM n WHERE k < 19),
wanted AS (
  SELECT L.grn_language_id AS lid, n.k, (n.k * 5 + L.grn_language_id) % 21 + 1 AS series_id,
         L.updated AS language_updated,
         CASE WHEN L.parent_id IS NULL OR L.iso IS NOT NULL THEN 13 + L.grn_language_id % 8
              ELSE 6 + L.grn_language_id % 5 END AS count
  FROM CatalogueLanguage L, n WHERE L.iso IS NOT NULL OR L.parent_id IS NOT NULL),
numbered AS (
  SELECT lid, k, series_id, language_updated, count, 10000 + row_number() OVER (ORDER BY lid, k) AS id
  FROM wanted WHERE k < count)
INSERT INTO CatalogueProgram
SELECT id, series_id, lid,
       CASE WHEN id % 45 = 7 THEN 3 ELSE 9 END,
       CASE WHEN id % 5 = 0 THEN 'p' || id || '.jpg' END,
       1 + id % 3,
       CASE WHEN series_id IN (17, 21) THEN
         (SELECT group_concat(substr('ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_', 1 + (id * (7 + d.k * 13) + d.k * 31) % 64, 1), '')
          FROM n AS d WHERE d.k < 11) END,
       CAST(1985 + id % 38 AS TEXT),
       CASE WHEN id % 4 = 0 THEN 'Recorded with speakers from ' || (SELECT C.name FROM CatalogueLanguageCountry LC
         JOIN CatalogueCountry C ON C.country_code = LC.country_code WHERE LC.grn_language_id = lid AND LC.position = 1) END,
       CASE WHEN series_id BETWEEN 1 AND 8 AND id % 3 = 0 THEN 1 ELSE 0 END,
       CASE WHEN k = count - 1 AND lid % 4 = 0 AND language_updated < '20250601000000+0000'
            THEN printf('2025%02d%02d%02d3000+0000', 7 + id % 5, 1 + id % 27, 8 + id % 10)
            ELSE max(language_updated, printf('%04d%02d%02d%02d1500+0000', 2019 + id % 6, 1 + id % 12, 1 + id % 28, id % 24)) END,
       CASE WHEN id % 60 = 11 THEN printf('2024%02d%02d100000+0000', 1 + id % 12, 1 + id % 28)
            WHEN id % 60 = 41 THEN printf('2025%02d%02d100000+0000', 8 + id % 4, 1 + id % 28) END
FROM numbered;
INSERT INTO CatalogueOldProgram SELECT P.grn_program_id, P.grn_program_id + 1 FROM CatalogueProgram P
WHERE P.withdrawn IS NOT NULL
  AND EXISTS (SELECT 1 FROM CatalogueProgram N WHERE N.grn_program_id = P.grn_program_id + 1 AND N.grn_language_id = P.grn_language_id);
-- older numbering: the first program of every seventh language replaces one of 1xxxxx
INSERT INTO CatalogueOldProgram SELECT 100000 + P.grn_program_id - 10000 + 50000, P.grn_program_id
FROM CatalogueProgram P WHERE P.grn_language_id % 7 = 0
  AND P.grn_program_id = (SELECT min(grn_program_id) FROM CatalogueProgram Q WHERE Q.grn_language_id = P.grn_language_id);

INSERT INTO CatalogueProgramLanguage SELECT grn_program_id, grn_language_id, 1 FROM CatalogueProgram;
-- a variant also has its parent's first two programs, which name it as a further language
INSERT INTO CatalogueProgramLanguage
SELECT P.grn_program_id, V.grn_language_id, 0 FROM CatalogueLanguage V JOIN CatalogueProgram P ON P.grn_language_id = V.parent_id
WHERE V.iso IS NULL AND P.grn_program_id < (SELECT min(grn_program_id) + 2 FROM CatalogueProgram Q WHERE Q.grn_language_id = V.parent_id);

-- Tracks: the series' pieces (or numbered titles), each 1:30 to 8:30 long, spoken in the program's language
-- (or, in a program shared with a variant, every other track in the variant)
WITH RECURSIVE t(n) AS (SELECT 1 UNION ALL SELECT n + 1 FROM t WHERE n < 24)
INSERT INTO CatalogueTrack
SELECT P.grn_program_id, t.n, S.first_piece + t.n - 1,
       coalesce(PC.title_en, printf(S.track_title, t.n)),
       90 + (P.grn_program_id * 37 + t.n * 113) % 421,
       coalesce((SELECT PL.grn_language_id FROM CatalogueProgramLanguage PL
                 WHERE PL.grn_program_id = P.grn_program_id AND PL.is_primary = 0 AND t.n % 2 = 0), P.grn_language_id),
       CASE WHEN S.program_type_id IN (2, 6, 8) THEN 's' || PC.piece_id || '_1.jpg'
            WHEN PC.piece_id IS NOT NULL THEN 't' || PC.piece_id || '.jpg' END,
       CASE WHEN S.program_type_id = 6 THEN 'PL' || S.series_id END,
       CASE WHEN S.program_type_id = 6 THEN t.n END
FROM CatalogueProgram P JOIN CatalogueSeries S ON S.series_id = P.series_id JOIN t ON t.n <= S.track_count
LEFT JOIN CataloguePiece PC ON PC.piece_id = S.first_piece + t.n - 1
WHERE P.state = 9;
-- picture lessons show two pictures per track: the first for 40% of it, the second for the rest
INSERT INTO CatalogueTrackPicture
SELECT T.grn_program_id, T.track_id, k.k, 's' || T.piece_id || '_' || k.k || '.jpg', CASE k.k WHEN 1 THEN 400 ELSE 600 END
FROM CatalogueTrack T, (SELECT 1 AS k UNION ALL SELECT 2) k WHERE T.script_id IS NOT NULL;
