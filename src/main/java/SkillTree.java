/*
 * Holds one player's unlock progress in a skill tree whose node data is shared statically by all
 * instances and loaded once by loadData. Each node holds attribute bonuses, learned skills, links,
 * a cost and prerequisites; canUnlock checks the prerequisites, and unlock adds the node's bonuses
 * into the bonuses array, constructs its skills and asks the owner to recalculate stats. describe
 * builds display text from the same node data. save and load write and read the per-player state
 * in a fixed order.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

// 招式树类
public final class SkillTree {
    /**
     * Starts at -1 and is only written and read by save and load here.
     */
    private int selected = -1;
    /**
     * Owner whose recalcStats runs after every unlock.
     */
    private PlayerUnit o;
    private byte id; // group index specifies which group of skills are used
    /**
     * One flag per node of the tree, true until that node is unlocked.
     */
    private boolean[] locked;

    /**
     * Running totals: indexes 0-6 hold flat bonuses for the seven attribute entries, and 7-13 hold
     * percent bonuses for the same entries in the same order.
     */
    public int[] bonuses = new int[7 * 2];

    // [tree][node][entry][value]: 0-6 attribute bonuses (flat, or percent when [0] is Short.MAX_VALUE), 7 learned skills, 8 links, 9 cost, 10 prerequisites
    private static short[][][][] skill;

    /**
     * Must run before create, since the constructor sizes locked from skill[id]. Only trees 0 and
     * 1 are filled; failures are printed and leave entries unset.
     */
    public static void loadData() {
        try {
            Archive archive=ArchiveReader.open(Effects.openStream("st"));
            skill=new short[3][][][];
            skill[0]=(short[][][])archive.find("skill_tree_0").data();
            skill[1]=(short[][][])archive.find("skill_tree_1").data();
        } catch (Exception e) { e.printStackTrace(); }
    }

    // creates a empty skill tree which none of the skills is selected
    public static SkillTree create(PlayerUnit owner, byte treeID) {
        // Every node starts locked and every bonus at zero.
        SkillTree st = new SkillTree(owner, treeID);
        for (int i = 0; i < st.locked.length; ++i) {
            st.locked[i] = true;
        }
        for (int i=0; i<st.bonuses.length; ++i) {
            st.bonuses[i] = 0;
        }

        return st;
    }

    private SkillTree(PlayerUnit owner, byte treeID) {
        o = owner;
        id = treeID;
        locked = new boolean[skill[id].length];
    }
    
    /**
     * Returns the first value of the node's cost entry 9; the star argument is not read.
     */
    public final short getCost(int id,byte star) {
    	return skill[this.id][id][9][0];
    }
    
    public final boolean isLocked(int id){
    	return locked[id];
    }

    // 返回该技能的描述
    public final String describe(int i) {

        String description;
        // 需要魂魄
        short cost = skill[id][i][9][0];
        // Locked nodes show their cost, unlocked ones a done marker.
        if (locked[i]) {
            description = "需" + cost + "魂";
        } else {
            description = "已解锁";
        }

        short bonus;
        // 攻击力
        if ((bonus = skill[id][i][0][0]) != Short.MAX_VALUE) {
            if (Math.abs(bonus) > 0) {
                description += "，攻击+" + bonus;
            }
        } else {
            bonus = skill[id][i][0][1];
            description += "，攻击+" + bonus + "%";
        }

        // 防御力
        if ((bonus = skill[id][i][1][0]) != Short.MAX_VALUE) {
            if (Math.abs(bonus) > 0) {
                description += "，防御+" + bonus;
            }
        } else {
            bonus = skill[id][i][1][1];
            description += "，防御+" + bonus + "%";
        }

        // HP
        if ((bonus = skill[id][i][2][0]) != Short.MAX_VALUE) {
            if (Math.abs(bonus) > 0) {
                description += "，生命+" + bonus;
            }
        } else {
            bonus = skill[id][i][2][1];
            description += "，生命+" + bonus + "%";
        }

        // MP
        if ((bonus = skill[id][i][3][0]) != Short.MAX_VALUE) {
            if (Math.abs(bonus) > 0) {
                description += "，气力" + bonus;
            }
        } else {
            bonus = skill[id][i][3][1];
            description += "，气力+" + bonus + "%";
        }

        // 闪避率
        if ((bonus = skill[id][i][4][0]) != Short.MAX_VALUE) {
            if (Math.abs(bonus) > 0) {
                description += "，闪避+" + bonus;
            }
        } else {
            bonus = skill[id][i][4][1];
            description += "，闪避+" + bonus + "%";
        }

        // 暴击率
        if ((bonus = skill[id][i][5][0]) != Short.MAX_VALUE) {
            if (Math.abs(bonus) > 0) {
                description += "，暴击+" + bonus;
            }
        } else {
            bonus = skill[id][i][5][1];
            description += "，暴击+" + bonus + "%";
        }

        // 学习招式
        short[] sids = skill[id][i][7];
        // A negative first id means the node teaches no skills.
        if (sids.length > 0 && sids[0] >= 0) {
            description += "，习得 ";
            for (int j = 0; j < sids.length; ++j) {
                description += "“" + Skill.getNameById(sids[j]) + "”";
            }
        }

        return description;
    }

    // 返回该技能是否可以激活
    public final boolean canUnlock(int i) {
        // 该招式已激活
        if (!locked[i]) {
            return false;
        }
        // 检查前置招式
        short cid;
        // Negative prerequisite ids are skipped; any prerequisite that is still locked blocks the
        // unlock.
        for (int l = 0; l < skill[id][i][10].length; ++l) {
            if ((cid = skill[id][i][10][l]) >= 0 && locked[cid]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Cost and prerequisites are not checked here; callers run canUnlock and handle the cost
     * first. A node that is already unlocked is left unchanged, so bonuses are never added twice.
     */
    public final void unlock(int i) {
        if (!locked[i] ) {
            return;
        }

        // 标记为已激活
        locked[i] = false;

        //属性
        if (skill[id][i][0][0] != Short.MAX_VALUE) {
            // Flat amounts go to index n and percent amounts to n + 7. Example: a percent attack
            // node with slot 1 of 10 adds 10 to bonuses[7].
            bonuses[0] += skill[id][i][0][0];
        } else {
            bonuses[7] += skill[id][i][0][1];
        }
        if (skill[id][i][1][0] != Short.MAX_VALUE) {
            bonuses[1] += skill[id][i][1][0];
        } else {
            bonuses[8] += skill[id][i][1][1];
        }
        if (skill[id][i][2][0] != Short.MAX_VALUE) {
            bonuses[2] += skill[id][i][2][0];
        } else {
            bonuses[9] += skill[id][i][2][1];
        }
        if (skill[id][i][3][0] != Short.MAX_VALUE) {
            bonuses[3] += skill[id][i][3][0];
        } else {
            bonuses[10] += skill[id][i][3][1];
        }
        if (skill[id][i][4][0] != Short.MAX_VALUE) {
            bonuses[4] += skill[id][i][4][0];
        } else {
            bonuses[11] += skill[id][i][4][1];
        }
        if (skill[id][i][5][0] != Short.MAX_VALUE) {
            bonuses[5] += skill[id][i][5][0];
        } else {
            bonuses[12] += skill[id][i][5][1];
        }
        if (skill[id][i][6][0] != Short.MAX_VALUE) {
            bonuses[6] += skill[id][i][6][0];
        } else {
            bonuses[13] += skill[id][i][6][1];
        }

        // 习得招式
        for (int l = 0; l < skill[id][i][7].length; ++l) {
            if (skill[id][i][7][l] >= 0) {
                // A Skill is built for each non-negative id in entry 7; this class keeps no
                // reference to it.
                new Skill(skill[id][i][7][l]);
            }
        }

        // Runs after all bonuses are added so the owner recomputes from the new totals.
        o.recalcStats();
    }

    /**
     * Returns link j of node i from entry 8.
     */
    public final int getLink(int i, int j) {
        return skill[id][i][8][j];
    }

    /**
     * Order: tree id, node count, selected, one flag per node, bonus count, bonuses. load reads in
     * exactly this order.
     */
    public final void save(DataOutputStream dos) throws IOException {
        dos.writeByte(id);
        dos.writeShort((short) locked.length);
        dos.writeInt(selected);
        for (int i = 0; i < locked.length; ++i) {
            dos.writeBoolean(locked[i]);
        }
        dos.writeInt(bonuses.length);
        for (int i=0; i<bonuses.length; ++i) {
            dos.writeInt(bonuses[i]);
        }
    }

    public final void load(DataInputStream dis) throws IOException {
        id = dis.readByte();
        // Arrays are rebuilt from the stored sizes, so the loaded layout replaces the one create
        // built.
        locked = new boolean[dis.readShort()];
        selected = dis.readInt();
        for (int i = 0; i < locked.length; ++i) {
            locked[i] = dis.readBoolean();
        }
        bonuses = new int[dis.readInt()];
        for (int i=0; i<bonuses.length; ++i) {
            bonuses[i] = dis.readInt();
        }
    }
}
