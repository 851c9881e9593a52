/*
 * A grid puzzle game runs as an applet. The player's atom moves with the arrow keys and pushes any
 * atom groups in its way. When an atom ends up next to another atom and both have spare valence,
 * they form a bond and their groups merge into one molecule. A level is solved when every atom's
 * bond count equals its valence. start enables key events and launches one thread that keeps all
 * game state in local variables: it runs logic in fixed 10 ms steps, then draws each frame to an
 * off-screen image. The keys array, written by processEvent on the event thread and read by run,
 * is the only state the two threads share.
 */
import java.applet.Applet;
import java.awt.AWTEvent;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.KeyEvent;
import java.awt.geom.Ellipse2D;
import java.awt.image.BufferedImage;

/**
 * Implementing Runnable lets the applet itself be the body of the game thread that start launches.
 */
public class D extends Applet implements Runnable {
    /**
     * Held-down state per key code. It is set and cleared on the AWT event thread and read by the
     * game thread. volatile covers the array reference, which the loader replaces with a fresh
     * array to clear every key at once.
     */
    private volatile boolean[] keys = new boolean[256];
    
    /**
     * Enabling KEY_EVENT_MASK sends key events to processEvent even though no listener is
     * registered. Each call starts a new thread running run.
     */
    public void start() {
        enableEvents(AWTEvent.KEY_EVENT_MASK);
        new Thread(this).start();
    }
    
    /**
     * Holds the whole game. Board state lives in locals, so loading a level just allocates new
     * arrays. The loop ends when isActive turns false.
     */
    public void run() {
        // Every frame is drawn into this 480 by 480 image first and then copied in one drawImage
        // call, so a partly drawn frame is not shown.
        BufferedImage buffer = new BufferedImage(480, 480, BufferedImage.TYPE_INT_RGB);
        Graphics2D g2d = buffer.createGraphics();
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        // This Graphics is used only for the final copy of each frame.
        Graphics g = getGraphics();
        // last is the time of the previous frame. total holds nanoseconds not yet turned into
        // logic steps; each 10,000,000 ns (10 ms) consumed runs one step.
        long last = System.nanoTime(), total = 0;
        // x and y hold the board width and height during loading, then the pixel offsets used to
        // centre the board when drawing. playerX and playerY are the player's cell.
        int level = 0, y, x = 0, playerX = 0, playerY = 0;
        // cnt is the index in moves whose group is being scanned. n is the index of the last group
        // added to moves.
        int cnt = 0, n = 0;
		// Three lines per level: a title, then two caption lines shown when the level is solved.
		// Index level * 3 picks a level's first line.
		String[] captions = new String[]{"H20 - Water","Water is the least toxic compound.","","H20 - Water","Water is the only substance naturally","found in three states of matter.","H20 - Water","The earth's surface and the human body","are both 70% water.","H2O2 - hydrogen peroxide","One litre of pure H2O2 can release","over 300 litres of pure oxygen.","NH3 - Ammonia","Your kidney secrete ammonia","to neutralise acid.","NH3 - Ammonia","Two thirds of all ammonia","on earth comes from cows.","CH4 - methane","Earthquakes can release CH4","into the ocean from undersea reserves","CH4 - methane","CH4 is highly flammable.","","NH2OH - hydroxylamine","Many integrated circuits in computers","were washed with NH2OH-based cleaners.","CH3OH - methanol","CH3OH is also called wood alcohol.","","","NASA's helium balloons can float","as high as 33 km.","","Helium molecules are small","enough to leak through glass.","","Near absolute zero, helium forms","a superfluid a liquid which climbs walls.","","Helium is a colorless, tasteless and odorless gas.",""};
		// Each level: width, height, x and y of the player's atom, then one digit per cell
		String[] levels = new String[]{"ihcf000111111000122221111122221122221421122251221124222221122221111111111000","febd111111142251122221142111111100","hebc0011111011122211152424211112221100111110","ggcd1111111122522112212211241421122122112252211111111","geeb11111111242621122222112424211111111","ggdf1111111122222112222211414141122222112262211111111","iieb000111000001171100011222110112424211122222221112424211011222110001121100000111000","ieec011111110114222411122272221114222411011111110","hggd11111111122222211222422115242261122242211222222111111111","igcd111111111122222221122424221125222721122424221122222221111111111","igcc111111111122222221124222321111242111001222100001252100001111100","ihfd111111111122222221123232321111424111001242100001222100001262100001111100","ghdd11111111222221122622112232211424241121212112222211111111","ggef0011110011221111224211226221124224111223210111111","hhge1111111112222221122241611222222111414231012222210111222100011111"};
		// Group number per cell: 0 means no atom, 1 means the player's molecule, and 2 and up mean
		// other molecules. All cells of one molecule share a number.
		int[][] groups = new int[1][1];
		// Bond digits per cell: thousands = left, hundreds = up, tens = right, ones = down
		int[][] bonds = new int[1][1];
		// Cell codes: 0 draws nothing and blocks movement; 1 is a wall, drawn yellow, and also
		// blocks; 2 is floor; 3 to 7 are atoms labelled He, H, O, N and C. Valence is the code
		// minus 3, so He 0, H 1, O 2, N 3, C 4.
		int[][] atoms = new int[1][1];
		// Marks bonds formed during the current move so they stay hidden while sliding
		int[][] newBonds = new int[1][1];
		// Slide offsets: first half x, second half y
		int[][] slide = new int[1][1];
		// Rotation in degrees of each atom's ring of free electrons. It is -1 on cells that held
		// no atom at load.
		float[][] angle = new float[1][1];
		// A value of -1 in atoms[0][0] means "load levels[level]" on the next step. Setting it
		// later forces a reload.
		bonds = new int[][]{{-1}};
		atoms = new int[][]{{-1}};
		groups[0][0] = -1;
		angle[0][0] = -1;
		// Group numbers to move in the current push, in the order found. Entries 0 through n are
		// in use.
		int moves[] = new int[10];
		BasicStroke bigStroke = new BasicStroke(2f);
		BasicStroke smallStroke = new BasicStroke(1f);
        // While animate is true, slide offsets are still running and arrow keys are not read.
        // solved is recomputed only when a slide finishes.
        boolean animate = false, solved=false;
        do {
            final long time = System.nanoTime();
            total += time - last;
            // Fixed-step catch-up: if 25 ms passed since the last frame, two steps run and 5 ms
            // carry over to the next frame.
            while(total >= 10000000) {
                total -= 10000000;
                if(atoms[0][0] == -1) {
                	solved = false;
                	animate = false;
                	String layout = levels[level];
                	// The size letters subtract 96 but the position letters subtract 97, so sizes
                	// are one-based and coordinates zero-based. For example, a layout starting
                	// "dcbb" is 4 wide and 3 high, with the player at column 1, row 1.
                	x = layout.charAt(0) - 96;
                	y = layout.charAt(1) - 96;
                	playerX = layout.charAt(2) - 97;
                	playerY = layout.charAt(3) - 97;
                	atoms = new int[y][x];
                	bonds = new int[y][x];
                	groups = new int[y][x];
                	newBonds = new int[y][x];
                	angle = new float[y][x];
                	// Twice as many rows as the board: the top half holds x slide offsets and the
                	// bottom half y offsets for the same cells.
                	slide = new int[y*2][x];
                	// Numbering starts at 2 so that 0 (no atom) and 1 (the player's molecule) stay
                	// reserved.
                	int nextGroup = 2;
                	
                	for(int row = 0; row < y; row++) {
                        for(int col = 0; col < x; col++) {
                            // Cells are stored row by row after the four header characters, one
                            // digit each. In a board 4 wide, the cell at row 1, column 2 is
                            // character 4 + 4 + 2 = 10.
                            atoms[row][col] = layout.charAt(4 + row * x + col) - 48;
                            angle[row][col] = -1;
                            if(atoms[row][col] > 2) {
                                // The cast gives a whole-number start between 0 and 358, so the
                                // atoms' electron rings do not all turn in step.
                                angle[row][col] = (int) (Math.random() * 359);
                                // Every atom starts as its own molecule. The player's cell takes 1
                                // instead, but still uses up a number.
                                groups[row][col] = nextGroup;
                                if (col == playerX && row == playerY) {
                                    groups[row][col] = 1;
                                }
                                nextGroup++;
                            }
                        }
                    }
                    // Clearing the keys stops a held arrow, N, P or R from acting again on the
                    // freshly loaded level.
                    keys = new boolean[256];
                }
                // Once the level is solved, atoms stop spinning and input only chooses the
                // next level.
                if(!solved) {
                    for(int row = 0; row < atoms.length; row++) {
                        for(int col = 0; col < atoms[0].length; col++) {
                            if(angle[row][col] >= 0) {
                                // 0.4 degrees per 10 ms step is 40 degrees per second, so one full
                                // turn takes 9 seconds.
                                angle[row][col] += 0.4F;
                                if(angle[row][col] >= 360) {
                                    angle[row][col] -= 360;
                                }
                            }
                        }
                    }
                    // Input is read only when no slide is running, so holding an arrow repeats the
                    // move each time the previous slide ends.
                    if(!animate) {
                        // Only one direction per move. Left wins over right, right over up, and up
                        // over down. edge and step make the scan start at the leading side.
                        int vx = 0, vy = 0, edgex = 0, edgey = 0, stepx = 1, stepy = 1;
                        boolean chain = true;
                        if(keys[KeyEvent.VK_LEFT]) {
                            vx = -1;
                            edgex = 0;
                            chain = false;
                        }
                        if(keys[KeyEvent.VK_RIGHT]) {
                            if(chain) {
                                vx = 1;
                                stepx = -1;
                                // Starting at the last column makes the scans run right to left
                                // when moving right.
                                edgex = atoms[0].length - 1;
                                chain = false;
                            }
                        }
                        if(keys[KeyEvent.VK_UP]) {
                            if(chain) {
                                vy = -1;
                                edgey = 0;
                                chain = false;
                            }
                        }
                        if(keys[KeyEvent.VK_DOWN]) {
                            if(chain) {
                                vy = 1;
                                stepy = -1;
                                edgey = atoms.length - 1;
                                chain = false;
                            }
                        }
                        // Every neighbour index below uses row + vy and col + vx with no bounds
                        // check. The level must wall off its outer border so no group cell sits on
                        // the edge.
                        if(vx != 0 || vy != 0) {
                            // free turns false once any cell of a group being pushed faces a cell
                            // coded 0 or 1. The whole push is then dropped.
                            boolean free = true;
                            n = 0;
                            cnt = 0;
                            // The player's molecule is always the first group in the push list.
                            moves[n] = 1;
                            // Collect every group pushed along by the player's group
                            do {
                                // Breadth-first search: each pass scans the whole board for cells
                                // of moves[cnt] and looks at the cell ahead of each one. In a
                                // chain where A pushes B and B pushes C, B is added on pass 0 and
                                // C on pass 1. The loop stops once cnt passes n.
                                for(int row = edgey; row < atoms.length && row >= 0; row += stepy) {
                                    for(int col = edgex; col < atoms[0].length && col >= 0; col += stepx) {
                                        // Cells ahead that belong to this same group are already
                                        // in moves, so the check below never adds them again.
                                        if(groups[row][col] == moves[cnt]) {
                                            if(atoms[row + vy][col + vx] <= 1) {
                                                free = false;
                                            }
                                            // A group already in moves, such as one touched by
                                            // several cells of a wide molecule, is not added again.
                                            boolean listed = false;
                                            for(int i = 0; i <= n; i++) {
                                                if(groups[row + vy][col + vx] == moves[i]) {
                                                    listed = true;
                                                }
                                            }
                                            // After free turns false no more groups are added, and
                                            // the scan ends with the groups already listed.
                                            if(!listed && groups[row + vy][col + vx] > 0 && free) {
                                                n++;
                                                moves[n] = groups[row + vy][col + vx];
                                            }
                                        }
                                    }
                                }
                            } while(++cnt <= n);
                            // The board changes only if no pushed cell ran into a blocking cell.
                            if(free) {
                                animate = true;
                                // Scanning from the leading side moves the front cells first, into
                                // cells that are empty or already vacated. For a group at columns
                                // 3 and 4 moving right, column 4 moves to 5 before column 3 moves
                                // to 4. The opposite order would copy a cell onto its neighbour
                                // before that neighbour had moved.
                                for(int row = edgey; row < atoms.length && row >= 0; row += stepy) {
                                    for(int col = edgex; col < atoms[0].length && col >= 0; col += stepx) {
                                        for(int i = 0; i <= n; i++) {
                                            if(groups[row][col] == moves[i]) {
                                                groups[row + vy][col + vx] = groups[row][col];
                                                atoms[row + vy][col + vx] = atoms[row][col];
                                                // The player's position follows the cell that holds
                                                // the player's atom.
                                                if(col == playerX) {
                                                    if(row == playerY) {
                                                        playerX = col + vx;
                                                        playerY = row + vy;
                                                    }
                                                }
                                                bonds[row + vy][col + vx] = bonds[row][col];
                                                angle[row + vy][col + vx] = angle[row][col];
                                                groups[row][col] = 0;
                                                bonds[row][col] = 0;
                                                angle[row][col] = 0;
                                                // The vacated cell becomes plain floor.
                                                atoms[row][col] = 2;
                                                // The offset starts one cell back, at -40 when
                                                // moving right, so the atom is drawn at its old spot
                                                // and drifts to its new cell as the offset runs down
                                                // to 0.
                                                slide[row + vy][col + vx] = -vx * 40;
                                                slide[row + vy + atoms.length][col + vx] = -vy * 40;
                                            }
                                        }
                                    }
                                }
                                // Second pass: every cell of a moved group tries to bond with an
                                // atom of another group next to it. Bonds form only here, so atoms
                                // placed next to each other at load stay unbonded until one of
                                // them is moved.
                                for(int row = edgey; row < atoms.length && row >= 0; row += stepy) {
                                    for(int col = edgex; col < atoms[0].length && col >= 0; col += stepx) {
                                        for(int i = 0; i <= n; i++) {
                                            if(groups[row][col] == moves[i]) {
                                                // Spare valence means the sum of the four bond
                                                // digits is less than the code minus 3. For example,
                                                // O (code 5) with bonds 1000 has a sum of 1 < 2, so
                                                // it can take one more bond. Neighbours are tried
                                                // up, down, left, then right, so an H touching atoms
                                                // above and to the right bonds with the one above.
                                                if(bonds[row][col] / 1000 % 10 + bonds[row][col] / 100 % 10 + bonds[row][col] / 10 % 10 + bonds[row][col] % 10 < atoms[row][col] - 3) {
                                                    // The neighbour must be an atom, must not be in the
                                                    // group being processed, and must also have spare
                                                    // valence.
                                                    if(groups[row - 1][col] > 0) {
                                                        if(!(groups[row - 1][col] == moves[i])) {
                                                            if(bonds[row - 1][col] / 1000 % 10 + bonds[row - 1][col] / 100 % 10 + bonds[row - 1][col] / 10 % 10 + bonds[row - 1][col] % 10 < atoms[row - 1][col] - 3) {
                                                                // A vertical bond adds to the upper cell's ones
                                                                // digit, from which it is drawn, and to the lower
                                                                // cell's hundreds digit. Adding 1 to newBonds on the
                                                                // upper cell hides the new line while sliding.
                                                                bonds[row][col] += 100;
                                                                bonds[row - 1][col]++;
                                                                newBonds[row - 1][col] += 1;
                                                                int fromgroup, togroup;
                                                                // The merge always keeps group 1: if either side is
                                                                // the player's molecule, the other side is renamed
                                                                // to 1. Otherwise the neighbour's group takes the
                                                                // moved cell's number. After the merge, later pushes
                                                                // move the whole molecule together.
                                                                if(groups[row - 1][col] == 1) {
                                                                    fromgroup = groups[row][col];
                                                                    togroup = 1;
                                                                } else {
                                                                    togroup = groups[row][col];
                                                                    fromgroup = groups[row - 1][col];
                                                                }
                                                                // The relabel takes effect at once, so later checks
                                                                // in this same pass see the merged cells under one
                                                                // group number.
                                                                for(int r = 0; r < atoms.length; r++) {
                                                                    for(int c = 0; c < atoms[0].length; c++) {
                                                                        if(groups[r][c] == fromgroup) {
                                                                            groups[r][c] = togroup;
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }

                                                // Downward neighbour: here the current cell is the
                                                // upper one, so its ones digit and its newBonds
                                                // record the bond.
                                                if(bonds[row][col] / 1000 % 10 + bonds[row][col] / 100 % 10 + bonds[row][col] / 10 % 10 + bonds[row][col] % 10 < atoms[row][col] - 3) {
                                                    if(groups[row + 1][col] > 0) {
                                                        if(!(groups[row + 1][col] == moves[i])) {
                                                            if(bonds[row + 1][col] / 1000 % 10 + bonds[row + 1][col] / 100 % 10 + bonds[row + 1][col] / 10 % 10 + bonds[row + 1][col] % 10 < atoms[row + 1][col] - 3) {
                                                                bonds[row][col]++;
                                                                newBonds[row][col] += 1;
                                                                bonds[row + 1][col] += 100;
                                                                int fromgroup, togroup;
                                                                if(groups[row + 1][col] == 1) {
                                                                    fromgroup = groups[row][col];
                                                                    togroup = 1;
                                                                } else {
                                                                    togroup = groups[row][col];
                                                                    fromgroup = groups[row + 1][col];
                                                                }
                                                                for(int r = 0; r < atoms.length; r++) {
                                                                    for(int c = 0; c < atoms[0].length; c++) {
                                                                        if(groups[r][c] == fromgroup) {
                                                                            groups[r][c] = togroup;
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }

                                                // Left neighbour: the current cell gains a left bond
                                                // (thousands digit) and the neighbour a right bond.
                                                if(bonds[row][col] / 1000 % 10 + bonds[row][col] / 100 % 10 + bonds[row][col] / 10 % 10 + bonds[row][col] % 10 < atoms[row][col] - 3) {
                                                    if(groups[row][col - 1] > 0) {
                                                        if(!(groups[row][col - 1] == moves[i])) {
                                                            if(bonds[row][col - 1] / 1000 % 10 + bonds[row][col - 1] / 100 % 10 + bonds[row][col - 1] / 10 % 10 + bonds[row][col - 1] % 10 < atoms[row][col - 1] - 3) {
                                                                // A horizontal bond is drawn from the left cell's
                                                                // tens digit. Adding 10 to newBonds marks it hidden
                                                                // while sliding.
                                                                bonds[row][col] += 1000;
                                                                bonds[row][col - 1] += 10;
                                                                newBonds[row][col - 1] += 10;
                                                                int fromgroup, togroup;
                                                                if(groups[row][col - 1] == 1) {
                                                                    fromgroup = groups[row][col];
                                                                    togroup = 1;
                                                                } else {
                                                                    togroup = groups[row][col];
                                                                    fromgroup = groups[row][col - 1];
                                                                }
                                                                for(int r = 0; r < atoms.length; r++) {
                                                                    for(int c = 0; c < atoms[0].length; c++) {
                                                                        if(groups[r][c] == fromgroup) {
                                                                            groups[r][c] = togroup;
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }

                                                // Right neighbour: the current cell is the left one,
                                                // so it carries the drawn tens digit and the
                                                // newBonds mark.
                                                if(bonds[row][col] / 1000 % 10 + bonds[row][col] / 100 % 10 + bonds[row][col] / 10 % 10 + bonds[row][col] % 10 < atoms[row][col] - 3) {
                                                    if(groups[row][col + 1] > 0) {
                                                        if(!(groups[row][col + 1] == moves[i])) {
                                                            if(bonds[row][col + 1] / 1000 % 10 + bonds[row][col + 1] / 100 % 10 + bonds[row][col + 1] / 10 % 10 + bonds[row][col + 1] % 10 < atoms[row][col + 1] - 3) {
                                                                bonds[row][col] += 10;
                                                                newBonds[row][col] += 10;
                                                                bonds[row][col + 1] += 1000;
                                                                int fromgroup, togroup;
                                                                if(groups[row][col + 1] == 1) {
                                                                    fromgroup = groups[row][col];
                                                                    togroup = 1;
                                                                } else {
                                                                    togroup = groups[row][col];
                                                                    fromgroup = groups[row][col + 1];
                                                                }
                                                                for(int r = 0; r < atoms.length; r++) {
                                                                    for(int c = 0; c < atoms[0].length; c++) {
                                                                        if(groups[r][c] == fromgroup) {
                                                                            groups[r][c] = togroup;
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    else {
                        // animate stays true only while some offset is still non-zero.
                        animate = false;
                        // Moves each slide offset 2 px toward zero per step, so a one-cell slide
                        // takes 20 steps (200 ms). The x half is at [row][col] and the y half at
                        // [row + rows][col].
                        for(int row = 0; row < atoms.length; row++) {
                            for(int col = 0; col < atoms[0].length; col++) {
                                for(int half = 0; half < 2; half++) {
                                    if(slide[row + half * atoms.length][col] != 0) {
                                        animate = true;
                                        if(slide[row + half * atoms.length][col] < 0) {
                                            slide[row + half * atoms.length][col] += 2;
                                            if(slide[row + half * atoms.length][col] >= 0) {
                                                slide[row][col] = 0;
                                            }
                                        }
                                        if(slide[row + half * atoms.length][col] > 0) {
                                            slide[row + half * atoms.length][col] -= 2;
                                            if(slide[row + half * atoms.length][col] <= 0) {
                                                slide[row][col] = 0;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        // The slide has ended. Clearing newBonds lets the new bonds be drawn, and
                        // the board is checked for a solution.
                        if(!animate) {
                            newBonds = new int[atoms.length][atoms[0].length];
                            solved = true;
                            for(int row = 0; row < atoms.length; row++) {
                                for(int col = 0; col < atoms[0].length; col++) {
                                    // Only atom cells are checked, and He needs exactly zero
                                    // bonds. For water, O with bonds 1010 sums to 2 = 5 - 3, and
                                    // each H sums to 1 = 4 - 3, so the level counts as solved.
                                    if(groups[row][col] > 0) {
                                        if(!(bonds[row][col] / 1000 % 10 + bonds[row][col] / 100 % 10 + bonds[row][col] / 10 % 10 + bonds[row][col] % 10 == atoms[row][col] - 3)) {
                                            solved = false;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                // && binds tighter than ||, so N skips a level at any time and space
                // does so only when solved. Both wrap past the last level to the first.
                if(keys[KeyEvent.VK_N] || keys[KeyEvent.VK_SPACE] && solved) {
                    level++;
                    if(level >= levels.length) {
                        level = 0;
                    }
                    atoms[0][0] = -1;
                    // Adding 10 ms runs one more step straight away. That step loads the new level
                    // before this frame is drawn and clears the keys, so a held key acts only
                    // once.
                    total += 10000000;
                }
                // P goes back a level, wrapping to the last.
                if(keys[KeyEvent.VK_P]) {
                    level--;
                    if(level < 0) {
                        level = levels.length - 1;
                    }
                    atoms[0][0] = -1;
                    total += 10000000;
                }
                // R reloads the current level.
                if(keys[KeyEvent.VK_R]) {
                    atoms[0][0] = -1;
                    total += 10000000;
                }
            }
            // Recording this frame's time means the next frame adds only the time that has passed
            // since now.
            last = time;
            g2d.setColor(Color.WHITE);
            g2d.fillRect(0, 0, 480, 480);
            g2d.setFont(new Font("Monospaced", Font.BOLD, 19));
            // From here x and y are pixel offsets that centre a board of cols*40 by rows*40 pixels
            // on the 480 px image. With 9 columns, x = 240 - 180 = 60, so the board spans 60 to
            // 420.
            y = 240 - atoms.length * 20;
            x = 240 - atoms[0].length * 20;
            for(int row = 0; row < atoms.length; row++) {
                for(int col = 0; col < atoms[0].length; col++) {
                    // A 36 px square inset by 2 px leaves a light gap between tiles. Cells coded 0
                    // stay white.
                    if(atoms[row][col] == 1) {
                        g2d.setColor(new Color(255, 210, 80));
                        g2d.fillRect(col * 40 + 2 + x, row * 40 + 2 + y, 36, 36);
                    }
                    if(atoms[row][col] >= 2) {
                        g2d.setColor(new Color(238, 238, 238));
                        g2d.fillRect(col * 40 + 2 + x, row * 40 + 2 + y, 36, 36);
                    }
                }
            }
            // A second pass is needed so bonds and atoms are drawn on top of every floor tile,
            // including tiles to their right and below.
            for(int row = 0; row < atoms.length; row++) {
                for(int col = 0; col < atoms[0].length; col++) {
                    if(bonds[row][col] > 0) {
                        // Each bond is stored on both cells, but only the tens and ones digits are
                        // drawn. That draws each bond once, from its left or upper cell.
                        int hBonds = bonds[row][col] / 10 % 10;
                        if(hBonds > 0) {
                            // New horizontal bonds (newBonds 10 or 11) stay hidden until the slide ends.
                            if(!(newBonds[row][col] >= 10 && newBonds[row][col] <= 20)) {
                                g2d.setColor(Color.BLACK);
                                for(int i = 0; i < hBonds; i++) {
                                    // Each line starts at the cell's centre and runs 40 px right
                                    // to the neighbour's centre. Multiple bonds are stacked 5 px
                                    // apart. The cell's slide offsets are added so the line moves
                                    // with the atom.
                                    g2d.fillRect(col * 40 + 20 + x + slide[row][col], row * 40 + slide[row + (atoms.length)][col] + 20 + y - 2 - (hBonds - 1) * 5 + i * 5, 40, 3);
                                }
                            }
                        }
                        int vBonds = bonds[row][col] % 10;
                        if(vBonds > 0) {
                            // New vertical bonds (newBonds 1 or 11) stay hidden until the slide ends.
                            if(!(newBonds[row][col] % 10 > 0)) {
                                g2d.setColor(Color.BLACK);
                                for(int i = 0; i < vBonds; i++) {
                                    // Vertical bonds are 3 px wide and 40 px tall, running down to
                                    // the centre of the cell below, and are spread sideways 5 px
                                    // apart.
                                    g2d.fillRect(col * 40 + slide[row][col] + 20 + x - 1 - (vBonds - 1) * 5 + i * 5, row * 40 + slide[row + (atoms.length)][col] + 20 + y, 3, 40);
                                }
                            }
                        }
                    }
                    // Fill colour depends on the code. Code 3 keeps white.
                    if(atoms[row][col] >= 3) {
                        g2d.setColor(Color.WHITE);
                        if(atoms[row][col]==4) {
                            g2d.setColor(new Color(255, 136, 110));
                        }
                        if(atoms[row][col]==5) {
                            g2d.setColor(new Color(163, 194, 255));
                        }
                        if(atoms[row][col]==6) {
                            g2d.setColor(new Color(163, 210, 136));
                        }
                        if(atoms[row][col]==7) {
                            g2d.setColor(new Color(255, 210, 110));
                        }
                        g2d.fill(new Ellipse2D.Double(col * 40 + 6 + x + slide[row][col], row * 40 + 6 + y + slide[row + (atoms.length)][col], 28, 28));
                        // The red outline marks only the player's own atom, not its whole
                        // molecule.
                        if(col == playerX && row == playerY) {
                            g2d.setColor(Color.RED);
                        } else {
                            g2d.setColor(Color.BLACK);
                        }
                        
                        g2d.setStroke(bigStroke);
                        g2d.draw(new Ellipse2D.Double(col * 40 + 6 + x + slide[row][col], row * 40 + 6 + y + slide[row + (atoms.length)][col], 28, 28));
                        g2d.setStroke(smallStroke);
                        g2d.setColor(Color.BLACK);
                        String symbol = "He";
                        if(atoms[row][col]==4) {
                            symbol = "H";
                        }
                        if(atoms[row][col]==5) {
                            symbol = "O";
                        }
                        if(atoms[row][col]==6) {
                            symbol = "N";
                        }
                        if(atoms[row][col]==7) {
                            symbol = "C";
                        }
                        // The symbol is centred horizontally using its measured width. The
                        // baseline sits 26 px below the top of the cell.
                        g2d.drawString(symbol, (col * 40 + 20) - g2d.getFontMetrics().stringWidth(symbol) / 2 + x + slide[row][col], row * 40 + 26 + y + slide[row + (atoms.length)][col]);
                        if(angle[row][col] >= 0) {
                            // Free electrons circling the atom
                            for(int i = 0; i < atoms[row][col] - 3 - (bonds[row][col] / 1000 % 10 + bonds[row][col] / 100 % 10 + bonds[row][col] / 10 % 10 + bonds[row][col] % 10); i++) {
                                // Spacing comes from the full valence, not the remaining count, so
                                // the remaining dots keep their slots. C's four slots are 90
                                // degrees apart.
                                double spacing = 360.0 / (atoms[row][col] - 3);
                                double dotAngle = angle[row][col] + spacing * i;
                                if(spacing > 360.0) {
                                    dotAngle -= 360;
                                }
                                g2d.setColor(Color.WHITE);
                                // A 6 px dot on a 16 px radius around the cell centre. Using sin
                                // for x and -cos for y puts 0 degrees at the top, with angles
                                // increasing clockwise on screen.
                                g2d.fill(new Ellipse2D.Double(col * 40 + 18 + x + 16.0 * Math.sin(Math.toRadians(dotAngle)) + slide[row][col], row * 40 + 18 + y + -16.0 * Math.cos(Math.toRadians(dotAngle)) + slide[row + (atoms.length)][col], 6, 6));
                                g2d.setColor(Color.BLACK);
                                g2d.draw(new Ellipse2D.Double(col * 40 + 18 + x + 16.0 * Math.sin(Math.toRadians(dotAngle)) + slide[row][col], row * 40 + 18 + y + -16.0 * Math.cos(Math.toRadians(dotAngle)) + slide[row + (atoms.length)][col], 6, 6));
                            }
                        }
                    }
                    
                }
            }
            g2d.setColor(Color.BLACK);
            // The default footer hint, replaced below when the level is solved.
            String hint = "Press 'r' to restart";
            if(solved) {
                g2d.setColor(new Color(238, 238, 238, 200));
                g2d.fillRect(10, 300, 460, 110);
                g2d.setColor(Color.BLACK);
                g2d.setFont(g2d.getFont().deriveFont(30f).deriveFont(Font.BOLD));
                hint = "Press space to start the next level";
                // A triple exists for this level only if the table reaches index level * 3.
                // Otherwise the panel shows "Congratulations".
                if(captions.length > level * 3) {
                    g2d.drawString(captions[level * 3], 240 - g2d.getFontMetrics().stringWidth(captions[level * 3]) / 2, 340);
                    g2d.setFont(g2d.getFont().deriveFont(14f).deriveFont(Font.BOLD));
                    g2d.drawString(captions[level * 3 + 1], 240 - g2d.getFontMetrics().stringWidth(captions[level * 3 + 1]) / 2, 375);
                    g2d.drawString(captions[level * 3 + 2], 240 - g2d.getFontMetrics().stringWidth(captions[level * 3 + 2]) / 2, 397);
                }
                if(!(captions.length > level * 3) ) {
                    g2d.drawString("Congratulations", 240 - g2d.getFontMetrics().stringWidth("Congratulations") / 2, 370);
                }
            }
            
            // Footer hint near the bottom edge. The level counter is one-based.
            g2d.setFont(g2d.getFont().deriveFont(14f).deriveFont(Font.BOLD));
            g2d.drawString(hint, 240 - g2d.getFontMetrics().stringWidth(hint) / 2, 475);
            g2d.drawString("Level: " + (level + 1) + "/" + levels.length, 10, 26);
            g2d.setFont(g2d.getFont().deriveFont(30f).deriveFont(Font.BOLD));
            g2d.drawString("Sokobond4k", 240 - g2d.getFontMetrics().stringWidth("Sokobond4k") / 2, 30);
            // Copies the finished frame to the applet in one call.
            g.drawImage(buffer, 0, 0, null);

            try {
                // The short pause yields between frames. Game speed comes from the nanosecond
                // accumulator, not from this sleep, and an interrupt is ignored.
                Thread.sleep(5);
            }
            catch(Exception e) {
            }
        } while(isActive());
    }
    
    /**
     * Overrides the Component hook that enableEvents feeds. It records held state rather than
     * single presses, so a key counts on every logic step while it is down.
     */
    public void processEvent(AWTEvent e) {
        // Codes past the table, such as the Windows or AltGr key, are not tracked.
        if(e.getID() == KeyEvent.KEY_PRESSED && ((KeyEvent) e).getKeyCode() < keys.length) {
            keys[((KeyEvent) e).getKeyCode()] = true;
        }
        if(e.getID() == KeyEvent.KEY_RELEASED && ((KeyEvent) e).getKeyCode() < keys.length) {
            keys[((KeyEvent) e).getKeyCode()] = false;
        }
    }
}
