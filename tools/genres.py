#!/usr/bin/env python3
"""Generate the plainest working resources for the game under src/main/resources/.

Everything is blank or placeholder: PNG images are grey boxes with a white outline (8-bit grayscale+alpha),
text tables and strings hold the glyph '?' only. Layouts follow the readers in
src/main/java (GameCore.java, MeshData.java, Entry.java, Hero.java, Hero2.java, Requirement.java,
TrainingEntry.java, Achievements.java/FileHeader.java). All numbers are big-endian
(java.io.DataInputStream).

Usage: python3 tools/genres.py   (from the project's root; writes src/main/resources)
"""
import os
import struct
import sys
import zlib

OUT = sys.argv[1] if len(sys.argv) > 1 else os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "resources")

# ----------------------------------------------------------------------------------------------
# helpers


def u8(v):
    return struct.pack(">B", v & 0xFF)


def s8(v):
    return struct.pack(">b", v)


def u16(v):
    return struct.pack(">H", v & 0xFFFF)


def s16(v):
    return struct.pack(">h", v)


def s32(v):
    return struct.pack(">i", v)


def u32(v):
    return struct.pack(">I", v)


def s64(v):
    return struct.pack(">q", v)


def utf(s):
    """DataOutputStream.writeUTF for BMP text without NUL (ASCII here): u16 length + bytes."""
    b = s.encode("utf-8")
    assert b"\x00" not in b
    return u16(len(b)) + b


def write(path, data):
    full = os.path.join(OUT, path.lstrip("/"))
    os.makedirs(os.path.dirname(full), exist_ok=True)
    with open(full, "wb") as f:
        f.write(data)
    CREATED.append((path, len(data)))


CREATED = []


def png(w, h):
    """Blank PNG, colour type 4 (grey + alpha), 8 bits, no interlace: a half-transparent grey
    area inside a white one-pixel outline, so each placeholder shows where it is drawn."""
    def chunk(tag, data):
        return u32(len(data)) + tag + data + u32(zlib.crc32(tag + data) & 0xFFFFFFFF)
    rows = []
    for y in range(h):
        row = b"\x00"
        for x in range(w):
            edge = x == 0 or y == 0 or x == w - 1 or y == h - 1
            row += b"\xff\xff" if edge else b"\x80\x60"
        rows.append(row)
    raw = b"".join(rows)
    return (b"\x89PNG\r\n\x1a\n"
            + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 4, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw, 9))
            + chunk(b"IEND", b""))


# ----------------------------------------------------------------------------------------------
# consistency constants (resources.md 2.14)

SPRITES = 48            # a.bin sprite count N (constant sprite ids used by code go up to 45)
GLI_COUNT = 48          # sGLIName.bin names; 20 <= count <= min(69, N)
FRAMES = 256            # frames of the shared sprite body (outfit offset up to 156, u8 iconIndex)
TRACKS = 64             # tracks (actions up to 62 and actionId+1; iconIndex used as a track)
TEXT_ROWS = 256         # rows of each text table (highest constant index used: 184)
ITEMS = 32              # PropsList typeIds 0..31 (19, 21, 22 are used by constant)
EQUIP_ID = 31           # the one equipment piece: worn on part 0, its stats are bonuses
LEVEL_SLOTS = 64        # c.bin chunks: one per possible levelSlot (mask bits 0..63)
START_LEVEL, START_SUB = 1, 1   # properties row 8 (sub-level is 1-based)
TUTORIAL_SEG1, TUTORIAL_SEG2 = 1, 1   # properties rows 14/15 -> trainingList has 2 records
MAP_COLS, MAP_ROWS = 15, 20     # 240 x 320 px, 16-px tiles
AREA_COLS = 30                  # play areas: 480 x 320 px, wider than the view

# ----------------------------------------------------------------------------------------------
# images

DEFAULT = (60, 60)
IMAGES = {}


def img(name, size=DEFAULT):
    IMAGES[name] = size


# /g/ intro and logo screens (GameScreen.java): drawImage only
for n in ["logo", "h_xin", "r_xin", "b", "soundAsk", "bg", "logo0", "logo1", "logo2", "logo3",
          "logo4", "logo5", "logo51", "logo52", "last"]:
    img("/g/%s.png" % n)

# start-up
img("/str_gang.img")
img("/logoMegafun.img")
# menu loading (state 19)
# level 1 backgrounds too (drawLevel): far layer 100 px high at the top, near layer from y 82 down
# to the HUD at 245, so the two cover the play area between frames
img("/map_back_1.img", (240, 100))
img("/map_Front_1.img", (240, 163))
for n in ["LRcorner", "LRarrow", "UDarrow", "KZokMainTitle", "largeTitle", "noMainTitle",
          "isOKNOimg", "systemStr_main", "pointupdown"]:
    img("/%s.img" % n)
for i in range(1, 4):
    img("/MenuBack4_%d.img" % i)
for i in range(1, 5):
    img("/MenubigBack_%d.img" % i, (8, 8))      # drawMenuBack: 2*W <= 176, 2*H <= box height
# digit strips: 10 cells of W/10
for i in [1, 2, 3, 5, 6, 7, 8, 9]:
    img("/Num_%d.img" % i, (60, 10))
for n in ["maohao", "musicShakeIcon", "TipAngle", "TipBack", "saveArrow", "systemStr_01"]:
    img("/%s.img" % n)
# level load (advanceLoad)
for n in ["themeName", "themeIcon", "blueArrow", "blueArrow2", "moneyBack", "task_zhuxian",
          "taskSystemName", "jia", "colorStar", "taskOKstr", "systemStr_level", "heroIcon", "Lv",
          "MenuPropsItemback", "PropsTipBack", "baifenbi", "BottomStr"]:
    img("/%s.img" % n)
# images whose draw sites are under other field names (mapping inferred): 60x180 satisfies every
# strip/cell demand there (menuStrImage 42x176, imageWqTitle 48x77, skillIconImage/itemIcons 20x180, ...)
for n in ["systemStr3", "shopTypeTitle", "buyorsell", "MenuStr_1", "heroName", "wuqiName1",
          "PropsMoneyBack", "wqjiantou", "wqjiangjistr", "zhuagnbeiBox", "selectSetKey",
          "skill_Icon", "skillbackbox1", "skillbackbox2"]:
    img("/%s.img" % n, (60, 180))
for i in range(1, 4):
    img("/MenuSamllBack_%d.img" % i)
for i in range(0, 5):
    img("/infobar_%d.img" % i)
for i in range(1, 4):
    img("/MenuBack3_%d.img" % i)
for i in range(1, 3):
    img("/Money_%d.img" % i)
for i in range(1, 3):
    img("/PropsItemMoveBar_%d.img" % i)
for i in range(0, 3):
    img("/HpbarBack_%d.img" % i)
# HUD (loadHudImages, levels other than the town)
# HP and MP bars: three 3-px rows each (drawBars clips the first row to the fill), labels two rows
img("/Play_HP.img", (118, 9))
img("/Play_MP.img", (118, 9))
img("/Play_HPMPSTR.img", (12, 14))
for n in ["Shadow", "Miss", "Monset_Hp", "Monset_Hp_Back", "boss_HP"]:
    img("/%s.img" % n)
for i in range(1, 4):
    img("/TaskOver_%d.img" % i)     # TaskOver_2 needs H >= 42
for i in range(0, 3):
    img("/Msg_B_%d.img" % i)
# Stage.loadFaces (other-version class, excluded from the build, still opened by name)
for i in range(1, 7):
    img("/MonsetFace_%d.img" % i)
# gli atlases named in sGLIName.bin (a.bin sprites draw nothing: R = 0)
GLI_NAMES = ["gli%02d.png" % i for i in range(GLI_COUNT)]
for n in GLI_NAMES:
    img("/" + n)

# ----------------------------------------------------------------------------------------------
# /a.bin  (GameCore.loadLogo + MeshData.load)


def mesh_body():
    """One placeholder body shared by every sprite: a 16x32 box from its atlas (the gli image), frame 0
    with the body box only, frame 1 with an attack box in front as well. Tracks 0-2 (stand, walk
    sideways, walk up/down) show frame 0 and move by positions 0-2; every other track (attacks,
    hits, deaths) shows frame 1 twice for 3 ticks and stands still."""
    b = s32(FRAMES)             # frameTotal (copied to MeshData.frameTotals)
    b += u16(0)                 # ignored
    b += u16(1)                 # R = 1 source rectangle: x, y, w, h in the atlas
    b += s16(0) + s16(0) + s16(16) + s16(32)
    b += u16(FRAMES)            # F frames
    b += u16(FRAMES)            # P = one part per frame
    for f in range(FRAMES):
        # flags 0x80 body box, 0x40 attack box (frame 1 only); 1 part: rect 0, no flip, at -8,-32
        flags = 0x80 | (0x40 if f == 1 else 0)
        b += s8(flags - 256) + u8(1) + u8(0) + u8(0) + s8(-8) + s8(-32)
        b += s8(-8) + s8(-32) + s8(8) + s8(0)
        if f == 1:
            b += s8(0) + s8(-28) + s8(30) + s8(-4)
    b += u16(TRACKS)            # T tracks
    for t in range(TRACKS):
        if t < 3:
            # n = 1 entry: frame 0 (entry >> 5) for 2 ticks (entry & 31); position index t
            b += s8(1) + u16((0 << 5) | 2) + s8(t)
        else:
            b += s8(2) + u16((1 << 5) | 3) + u16((1 << 5) | 3) + s8(0)
    b += u8(2)                  # positions - 1 -> 3 positions: base x, base y, step x, step y (24.8)
    b += s16(0) * 4             # 0: still
    b += s16(3 << 8) + s16(0) * 3          # 1: sideways, 3 px a frame (mirrored to the left)
    b += s16(0) + s16(-2 << 8) + s16(0) * 2   # 2: up, 2 px a frame (negated for down)
    return b


def a_bin():
    b = u16(SPRITES)
    for i in range(SPRITES):
        flag = 0x00 if i == 0 else 0x80     # 0x80|0: share sprite 0
        b += s8(flag - 256 if flag > 127 else flag) + s64(-1)   # mask: all level slots
    for i in range(SPRITES):
        if i == 0:
            b += u16(0) + mesh_body()
        else:
            b += s32(0)         # colour of a shared entry
    return b


# ----------------------------------------------------------------------------------------------
# text tables (loadLoadingText / loadTextTable): s16 rows ; [rows]x{ s16 n ; [n]x u16 char }

def text_table(rows=TEXT_ROWS):
    return s16(rows) + (s16(1) + u16(ord("?"))) * rows


# ----------------------------------------------------------------------------------------------
# /properties.bin (loadPropertyTable): u16 rows ; [rows]x{ u16 n ; [n]x u16 }

def properties():
    rows = [[0]] * 44
    rows = [list(r) for r in rows]
    rows[0] = [10, 1000]          # scale*10 (divisor, >= 10) ; step weights (cumulative /1000)
    rows[1] = [1000]              # tier weights (rollBonus)
    rows[2] = [100]               # drop roll limit
    rows[3] = [4]                 # number of drop-group rows that follow (4..7)
    for r in range(4, 8):
        rows[r] = [101]           # drop-group tier odds (roll 0..100): tier 0 always
    rows[8] = [START_LEVEL, START_SUB]   # new game: level, sub-level (1-based)
    rows[9] = [-1]                # action ids that shake the screen (none)
    rows[10] = [-1]               # action ids that knock down (none)
    rows[11] = [-1, 0]            # (action id, spark animation) pairs (none)
    rows[12] = [-1, 0]            # (action id, shake strength) pairs (none)
    rows[13] = [30, 30]           # enemy base HP, modes 1 and 2 (a few hits)
    rows[14] = [TUTORIAL_SEG1]    # tutorial: first segment length
    rows[15] = [TUTORIAL_SEG2]    # tutorial: second segment length
    for r in (20, 21, 22):
        rows[r] = [10, 10, 10, 10, 10, 10]   # hero skill MP costs
    for r in (23, 24, 25):
        rows[r] = [100, 200, 300, 400, 500]   # skill tier B, C, D prices by current tier
    rows[32] = [0]                # class-3 HP bonus
    rows[41] = [1]                # enemy attack wave: attacks per wave (Actor.attackLimit)
    rows[42] = [30]               # pause after a wave, in frames (Actor.waveLimit)
    rows[43] = [0]                # number of action rows after row 43
    b = u16(len(rows))
    for r in rows:
        b += u16(len(r)) + b"".join(u16(v) for v in r)
    return b


# ----------------------------------------------------------------------------------------------
# /sGLIName.bin (loadGliNames): s16 count ; [count]x UTF name  (path = "/" + name)

def sgliname():
    return s16(len(GLI_NAMES)) + b"".join(utf(n) for n in GLI_NAMES)


# ----------------------------------------------------------------------------------------------
# /TaskList.bin (Entry.loadAll)

def task(tid, parent, kind, conditions, items="", target=(START_LEVEL, START_SUB), group=0):
    """conditions: 4 shorts, read per kind by Entry: 0 kill (key into Entry.typeCodes, 1-based;
    count) x 2, 1 collect (item typeId, count) x 2, 2 event (level + 1, type code of the touched
    actor, -1 = none) x 2, one matching pair is enough, 3 areas cleared (sub-level + 1) x 4."""
    b = s16(tid)
    b += utf("?") + utf("?")      # name, description
    b += s8(kind)                 # goal kind
    b += s8(1)                    # visibility (0 makes the party unhurt in the target area)
    b += s8(0)                    # skipped
    b += s16(1)                   # enemyLevel (enemy level base)
    b += s32(0)                   # skipped
    b += s8(START_LEVEL)          # group (level used with stages)
    b += s16(parent)              # parent id, -1 = none
    b += b"".join(s16(v) for v in conditions)
    b += s32(100)                 # reward gold
    b += utf(items)               # reward items: item ids, comma separated
    b += utf("%d,%d" % (START_SUB, START_SUB + 1))   # stages: areas 1 and 2 (1-based); exits step through them
    b += s32(0)                   # reward experience
    b += s8(0) + s8(1)            # returnTarget: where the finished task returns to, the town (1-based sub)
    b += s8(target[0]) + s8(target[1])   # target: level, sub (1-based)
    b += s8(group)                # menuGroup (task menu group: town menu entries 3 to 5 list 0 to 2)
    return b


def tasklist():
    recs = [task(0, -1, 3, (START_SUB + 1, -1, -1, -1), "1"),   # clear area 2
            task(1, 0, 0, (6, 1, -1, -1)),           # kill one enemy of kind 0 (typeCodes[5])
            task(2, 0, 1, (0, 1, -1, -1)),           # collect one item 0 (enemies drop it)
            task(3, 0, 2, (START_LEVEL + 1, -1, START_LEVEL + 1, -1)),  # touch the exit of level 1
            task(4, 0, 1, (0, 1, -1, -1), target=(0, 1))]   # collect item 0, starting in the town's menu
    # kill tasks fill groups 0 and 2. Only the town's menu changes the group, so groups 1 and 2
    # start with a town task too.
    recs += [task(5, 0, 0, (6, 1, -1, -1))]
    recs += [task(tid, 0, 1, (0, 1, -1, -1), target=(0, 1), group=tid - 5) for tid in (6, 7)]
    recs += [task(tid, 0, 0, (6, 1, -1, -1), group=2) for tid in range(8, 13)]
    return u16(len(recs)) + b"".join(u16(0) + r for r in recs)


# ----------------------------------------------------------------------------------------------
# /PropsList.bin (Hero2.loadItems)

def item(tid):
    b = s16(tid)
    b += u8(6 if tid == EQUIP_ID else 0)   # category 0: consumable; 6: armour (part 0)
    b += u8(tid % TRACKS)         # icon track of the icon sprite
    b += utf("?") + utf("?")      # display name, description
    stats = [50, 20, 0, 0, 0, 0, 0, 0, 0]   # stat0 HP gain, stat1 MP gain
    b += b"".join(s16(v) for v in stats)
    b += s32(10 * (tid + 1))      # price
    b += s16(0)                   # rate
    if tid == 0:
        b += s16(0) + s16(99)     # item 0 drops from enemies of level 0..99
        b += s16(101)             # drop rate above any roll 0..100: always
    else:
        b += s16(-1) + s16(-1)    # drop level range: none
        b += s16(0)               # drop rate
    b += s16(0)                   # dropEnemyCode (type code of the enemies that drop it)
    b += s16(0)                   # cost
    b += (s16(0) + s16(0)) * 8    # slot ranges (read always)
    return b


def propslist():
    return u16(ITEMS) + b"".join(u16(0) + item(i) for i in range(ITEMS))


# ----------------------------------------------------------------------------------------------
# /trainingList.bin (TrainingEntry.loadEntries)

def traininglist():
    # kind 0, level 0, slot, label '?': the first segment walks right (slot 6: key 6/right until
    # a walk cycle ends), the second attacks (slot 5: key 5/fire)
    walk = s8(0) + s8(0) + s8(6) + utf("?")
    attack = s8(0) + s8(0) + s8(5) + utf("?")
    return u16(TUTORIAL_SEG1 + TUTORIAL_SEG2) + (u16(0) + walk) * TUTORIAL_SEG1 + (u16(0) + attack) * TUTORIAL_SEG2


# ----------------------------------------------------------------------------------------------
# /wuQiHechengList.bin (Hero.loadUpgradeRequirements + Requirement): weapon upgrade needs per level

def recipes(n=100):
    rec = s16(0) + s16(1) + s16(1) + s16(1) + s16(2) + s16(1)   # (item id, amount) x 3
    return u16(n) + (u16(0) + rec) * n


# ----------------------------------------------------------------------------------------------
# /DramaList.bin (Achievements.loadDramas + FileHeader)

def dramalist():
    # trigger 0: kind 0 (queue a message box), group 0, index 1, label '?', actorCode -1 (no actor
    # anchor: centred box), stageId -1
    rec = s8(0) + s8(0) + s8(1) + utf("?") + s8(-1) + s16(-1)
    return u16(1) + u16(0) + rec


# ----------------------------------------------------------------------------------------------
# /mapimglist.bin (GameCore.loadStrings(String)): s32 groups ; [groups]x{ s32 n ; [n]x UTF }

def mapimglist():
    return s32(0)


# ----------------------------------------------------------------------------------------------
# chunk container: u16 K ; [K]x u32 end offset ; chunks


def container(chunks):
    table, end = b"", 0
    for c in chunks:
        end += len(c)
        table += u32(end)
    return u16(len(chunks)) + table + b"".join(chunks)


def cbin_chunk():
    # 0 records ; 1 group: key 0, 0 entries
    return u16(0) + s8(1) + s16(0) + u8(0)


def record(kind, x, y, box, flags=0x08, action=0, depth=0, params=()):
    """One level record (Actor.activate, GameCore.parseRecords): u16 L (bytes after the first 6),
    type, action, s32 flags (0x08 = may be brought in by the view), depth, 2 * parameter count,
    position, activation box l,t,r,b, parameters."""
    b = s8(kind) + s8(action) + s32(flags) + s8(depth) + s8(2 * len(params)) + s16(x) + s16(y)
    b += b"".join(s16(v) for v in box) + b"".join(s16(v) for v in params)
    return u16(len(b) - 4) + b


def keyframe(time, action, trigger, x, y, flags=0):
    return u8(time) + u8(action) + s16(trigger) + s16(x) + s16(y) + u8(flags)


def area1_chunk():
    # 0: enemy kind 0 (melee), 1: script director (type 18) whose first keyframe fires trigger
    # string 0 (a message), 2: exit (type 21, board slot 0 in parameter 5) on the right half.
    recs = [record(0, 90, 70, (40, 20, 140, 120)),
            record(18, 330, 40, (320, 0, 340, 100)),
            record(21, 440, 40, (420, 0, 470, 100), params=(0, 0, 0, 0, 0, 0))]
    b = u16(len(recs)) + b"".join(recs)
    # 1 script: 6 frames, 1 actor (record 1) with 2 keyframes
    b += s8(1) + s16(6) + s8(1)
    b += s16(1) + s8(2) + keyframe(0, 0, 0, 330, 40) + keyframe(5, 0, -1, 330, 40)
    return b


def area2_chunk():
    # 0: goal actor (type 45, kill count 0, no gates) that clears the area, 1: exit (board slot 0).
    recs = [record(45, 40, 40, (0, 0, 480, 320), params=(0, -1, -1, -1, -1)),
            record(21, 440, 182, (420, 140, 470, 230), params=(0, 0, 0, 0, 0, 0))]
    return u16(len(recs)) + b"".join(recs) + s8(1) + s16(0) + u8(0)


def pbin_chunk(cols=MAP_COLS, pattern=False):
    b = u8(0)                     # skipped
    for layer in range(3):
        # layer 0: floor tiles (a chequer in play areas, tile 0 = empty); layer 1: none;
        # layer 2: collision, -1 = passable
        if layer == 2:
            cells = bytes([0xFF]) * (cols * MAP_ROWS)
        elif layer == 0 and pattern:
            cells = bytes([0x30 if (c + r) % 2 else 0x50 for r in range(MAP_ROWS) for c in range(cols)])
        else:
            cells = bytes(cols * MAP_ROWS)
        b += s16(cols) + s16(MAP_ROWS) + u16(0) + cells
    return b


# ----------------------------------------------------------------------------------------------

def main():
    for name, (w, h) in sorted(IMAGES.items()):
        write(name, png(w, h))
    write("/a.bin", a_bin())
    write("/s.bin", u16(1) + utf("0"))     # string 0 names trigger 0 of DramaList
    write("/loadingfont.bin", text_table())
    write("/menufont.bin", text_table())
    write("/gamefont.bin", text_table())
    write("/properties.bin", properties())
    write("/sGLIName.bin", sgliname())
    write("/TaskList.bin", tasklist())
    write("/PropsList.bin", propslist())
    write("/trainingList.bin", traininglist())
    write("/wuQiHechengList.bin", recipes())
    write("/DramaList.bin", dramalist())
    write("/mapimglist.bin", mapimglist())
    # slot = sub-level counts of the levels before (1 for the town) + sub-level: level 1 area 1 is
    # slot 1, area 2 slot 2
    write("/c.bin", container([cbin_chunk(), area1_chunk(), area2_chunk()] + [cbin_chunk()] * (LEVEL_SLOTS - 3)))
    write("/p0.bin", container([pbin_chunk()]))   # town
    write("/p1.bin", container([pbin_chunk(AREA_COLS, True)] * 2))   # level 1, areas 1 and 2
    imgs = [c for c in CREATED if not c[0].endswith(".bin")]
    bins = [c for c in CREATED if c[0].endswith(".bin")]
    print("%d images, %d data files, %d bytes in total" % (len(imgs), len(bins),
                                                         sum(c[1] for c in CREATED)))


if __name__ == "__main__":
    main()
