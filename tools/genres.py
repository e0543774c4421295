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
LEVEL_SLOTS = 64        # c.bin chunks: one per possible levelSlot (mask bits 0..63)
START_LEVEL, START_SUB = 1, 1   # properties row 8 (sub-level is 1-based)
TUTORIAL_SEG1, TUTORIAL_SEG2 = 1, 1   # properties rows 14/15 -> trainingList has 2 records
MAP_COLS, MAP_ROWS = 15, 20     # 240 x 320 px, 16-px tiles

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
img("/map_back_1.img")
img("/map_Front_1.img")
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
# strip/cell demand there (fontImage 42x176, imageWqTitle 48x77, fireImage/itemIcons 20x180, ...)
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
for n in ["Play_HP", "Play_MP", "Play_HPMPSTR", "Shadow", "Miss", "Monset_Hp", "Monset_Hp_Back",
          "boss_HP"]:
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
    b = s32(FRAMES)             # frameTotal (copied to MeshData.colors)
    b += u16(0)                 # ignored
    b += u16(0)                 # R = 0 source rectangles
    b += u16(FRAMES)            # F frames
    b += u16(0)                 # P = 0 parts in total
    for _ in range(FRAMES):
        # flags 0x80: body box {x1,y1,x2,y2} (signed bytes) follows; 0 parts
        b += s8(-128) + u8(0) + s8(-8) + s8(-32) + s8(8) + s8(0)
    b += u16(TRACKS)            # T tracks
    for _ in range(TRACKS):
        # n = 1 entry: frame 0 (entry >> 5) for 1 tick (entry & 31); position index 0
        b += s8(1) + u16((0 << 5) | 1) + s8(0)
    b += u8(0)                  # positions - 1 -> 1 position
    b += s16(0) * 4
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
    rows[1] = [1000]              # tier weights (rollTier)
    rows[2] = [100]               # drop roll limit
    rows[3] = [4]                 # number of drop-group rows that follow (4..7)
    for r in range(4, 8):
        rows[r] = [100]           # drop-group tier odds (of 0..100)
    rows[8] = [START_LEVEL, START_SUB]   # new game: level, sub-level (1-based)
    rows[9] = [-1]                # action ids that shake the screen (none)
    rows[10] = [-1]               # action ids that knock down (none)
    rows[11] = [-1, 0]            # (action id, spark animation) pairs (none)
    rows[12] = [-1, 0]            # (action id, shake strength) pairs (none)
    rows[13] = [200, 200]         # base HP, modes 1 and 2
    rows[14] = [TUTORIAL_SEG1]    # tutorial: first segment length
    rows[15] = [TUTORIAL_SEG2]    # tutorial: second segment length
    for r in (20, 21, 22):
        rows[r] = [10, 10, 10, 10, 10, 10]   # hero skill MP costs
    rows[32] = [0]                # class-3 HP bonus
    rows[41] = [1]                # initial level
    rows[42] = [1000]             # initial money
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

def task(tid, parent):
    b = s16(tid)
    b += utf("?") + utf("?")      # name, description
    b += s8(2)                    # kind 2 (event task)
    b += s8(0)                    # visibility 0 = visible
    b += s8(0)                    # skipped
    b += s16(1)                   # cost (enemy level base)
    b += s32(0)                   # skipped
    b += s8(START_LEVEL)          # group (level used with stages)
    b += s16(parent)              # parent id, -1 = none
    b += s16(-1) * 4              # conditions: unused
    b += s32(100)                 # reward gold
    b += utf("")                  # requirement: no item ids
    b += utf("%d" % START_SUB)    # stages: sub-level 1 (1-based)
    b += s32(0)                   # reward experience
    b += s8(START_LEVEL) + s8(START_SUB)   # position: level, sub (1-based)
    b += s8(START_LEVEL) + s8(START_SUB)   # target: level, sub (1-based)
    b += s8(0)                    # extra (task menu group)
    return b


def tasklist():
    recs = [task(0, -1), task(1, 0)]
    return u16(len(recs)) + b"".join(u16(0) + r for r in recs)


# ----------------------------------------------------------------------------------------------
# /PropsList.bin (Hero2.loadHeroes)

def item(tid):
    b = s16(tid)
    b += u8(0)                    # category 0: consumable
    b += u8(tid % TRACKS)         # icon track of the icon sprite
    b += utf("?") + utf("?")      # display name, description
    stats = [50, 20, 0, 0, 0, 0, 0, 0, 0]   # stat0 HP gain, stat1 MP gain
    b += b"".join(s16(v) for v in stats)
    b += s32(10 * (tid + 1))      # price
    b += s16(0)                   # rate
    b += s16(-1) + s16(-1)        # drop level range: none
    b += s16(0)                   # drop rate
    b += s16(0)                   # crit/type code
    b += s16(0)                   # cost
    b += (s16(0) + s16(0)) * 8    # slot ranges (read always)
    return b


def propslist():
    return u16(ITEMS) + b"".join(u16(0) + item(i) for i in range(ITEMS))


# ----------------------------------------------------------------------------------------------
# /trainingList.bin (TrainingEntry.loadEntries)

def traininglist():
    n = TUTORIAL_SEG1 + TUTORIAL_SEG2
    # kind 0, level 0, slot 5 (fire key advances), label '?'
    rec = s8(0) + s8(0) + s8(5) + utf("?")
    return u16(n) + (u16(0) + rec) * n


# ----------------------------------------------------------------------------------------------
# /wuQiHechengList.bin (Hero.loadEntries + Requirement): weapon upgrade needs per level

def recipes(n=100):
    rec = s16(0) + s16(1) + s16(1) + s16(1) + s16(2) + s16(1)   # (item id, amount) x 3
    return u16(n) + (u16(0) + rec) * n


# ----------------------------------------------------------------------------------------------
# /DramaList.bin (Achievements.loadDramas + FileHeader)

def dramalist():
    # one inert record: codeA 2 (no action), group 0, index 0, label '?', tag -1, extra -1
    rec = s8(2) + s8(0) + s8(0) + utf("?") + s8(-1) + s16(-1)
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


def pbin_chunk():
    b = u8(0)                     # skipped
    for layer in range(3):
        # layers 0/1: drawing tiles (tile 0); layer 2: collision, -1 = passable
        fill = 0xFF if layer == 2 else 0x00
        b += s16(MAP_COLS) + s16(MAP_ROWS) + u16(0) + bytes([fill]) * (MAP_COLS * MAP_ROWS)
    return b


# ----------------------------------------------------------------------------------------------

def main():
    for name, (w, h) in sorted(IMAGES.items()):
        write(name, png(w, h))
    write("/a.bin", a_bin())
    write("/s.bin", u16(0))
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
    write("/c.bin", container([cbin_chunk()] * LEVEL_SLOTS))
    write("/p0.bin", container([pbin_chunk()]))   # town
    write("/p1.bin", container([pbin_chunk()]))   # level 1
    imgs = [c for c in CREATED if not c[0].endswith(".bin")]
    bins = [c for c in CREATED if c[0].endswith(".bin")]
    print("%d images, %d data files, %d bytes in total" % (len(imgs), len(bins),
                                                         sum(c[1] for c in CREATED)))


if __name__ == "__main__":
    main()
