-- 替身字词库：代替真实的汉语词典数据库（FindCharacter.zip 里的数据库文件）。
-- 用 sqlite3 生成：sqlite3 FindCharacter.db < FindCharacter.sql
-- 字“学”、以它开头和含有它的词语、含有它的成语，彼此相关。
PRAGMA user_version = 1;
CREATE TABLE FindCharacter (FindCharacterID INTEGER PRIMARY KEY, Name TEXT, Remark TEXT);
CREATE TABLE FindCharacters (FindCharactersID INTEGER PRIMARY KEY, Name TEXT, Remark TEXT);
CREATE TABLE FindIdiom (FindIdiomID INTEGER PRIMARY KEY, Name TEXT, pinyin TEXT, Remark TEXT, Derivation TEXT, Samples TEXT);

-- 字：Remark 原样显示，末尾的空行由页面去掉
INSERT INTO FindCharacter VALUES (1, '学', '【拼音】 xué' || char(10) || '【部首】 子' || char(10) || '【笔画】 8' || char(10) || '【解释】 1. 学习：～技术。' || char(10) || '2. 模仿：～鸡叫。' || char(10) || '3. 学问，知识：才疏～浅。' || char(10) || '4. 学校：小～，中～。' || char(10) || char(10));
INSERT INTO FindCharacter VALUES (2, '习', '【拼音】 xí' || char(10) || '【部首】 乙' || char(10) || '【笔画】 3' || char(10) || '【解释】 1. 反复地学，使熟练：练～，复～。' || char(10) || '2. 习惯：积～，陋～。' || char(10));

-- 词语：Remark 为“拼音”一行、“部首”一行、其余为释义
INSERT INTO FindCharacters VALUES (1, '学习', 'xué xí' || char(10) || '部首：子' || char(10) || '从阅读、听讲、研究、实践中获得知识或技能。');
INSERT INTO FindCharacters VALUES (2, '学生', 'xué sheng' || char(10) || '部首：子' || char(10) || '在学校读书的人。');
INSERT INTO FindCharacters VALUES (3, '学校', 'xué xiào' || char(10) || '部首：子' || char(10) || '专门进行教育的机构。');
INSERT INTO FindCharacters VALUES (4, '学习班', 'xué xí bān' || char(10) || '部首：子' || char(10) || '为学习某种知识或技能而短期开办的班。');
INSERT INTO FindCharacters VALUES (5, '同学', 'tóng xué' || char(10) || '部首：口' || char(10) || '在同一个学校学习的人。');
INSERT INTO FindCharacters VALUES (6, '数学', 'shù xué' || char(10) || '部首：攵' || char(10) || '研究现实世界的空间形式和数量关系的科学。');
INSERT INTO FindCharacters VALUES (7, '习惯', 'xí guàn' || char(10) || '部首：乙' || char(10) || '在长时期里逐渐养成的、一时不容易改变的行为或倾向。');

-- 成语
INSERT INTO FindIdiom VALUES (1, '学以致用', 'xué yǐ zhì yòng', '为了实际应用而学习。', '', '我们要～，把课堂上学到的知识用到实践中去。');
INSERT INTO FindIdiom VALUES (2, '学而不厌', 'xué ér bù yàn', '学习总感到不满足，形容好学。', '《论语·述而》：“默而识之，学而不厌，诲人不倦，何有于我哉？”', '他～，终于成了一名优秀的科学家。');
INSERT INTO FindIdiom VALUES (3, '博学多才', 'bó xué duō cái', '学识广博，有多方面的才能。', '', '');
INSERT INTO FindIdiom VALUES (4, '勤学苦练', 'qín xué kǔ liàn', '认真学习，刻苦训练。', '', '只有～，才能掌握过硬的本领。');
