// Stand-in for the game server: a plain server that speaks the client's packet protocol
// (little-endian; u8 42, u8 type, u16 length, payload) on 127.0.0.1:10000, with accounts kept in a
// file and a small two-region world for each connection. Every answer is computed from what the
// client sent. Start: java stubs/server/GameServer.java [port] [accounts file]
import java.io.*;
import java.net.*;
import java.util.*;

/**
 * Runs a local TCP server: start binds the loopback socket, starts an accept thread that gives
 * each connection a Session on its own thread, and schedules an empty type 6 packet to every
 * session every three seconds. Each Session reads framed packets, decodes payloads with Reader and
 * answers through handle, building replies with Packet. After a login or registration checked
 * against the tab-separated accounts file, enterWorld builds a private world of Things and sends
 * region and object records; walk, cross, act and trade then change that world and the inventory
 * and report each change. The reader thread and the timer both change session state, so both hold
 * the session's monitor while they do.
 */
public class GameServer {
    /**
     * Width in world x of each region: origin(region) is (region - 1) * 20, so region 1 starts at
     * x 0 and region 2 at x 20.
     */
    static final int REGION_SIZE = 20;
    static final int[] REGIONS = {1, 2};
    /**
     * Units per second: walk takes distance / SPEED * 1000 ms, so a walk of 6 units lasts 2000 ms.
     */
    static final float SPEED = 3;

    final ServerSocket socket;
    final File accounts;
    /**
     * Synchronized because the accept thread adds, session threads remove and the timer reads;
     * readers iterate over toArray snapshots.
     */
    final List<Session> sessions = Collections.synchronizedList(new ArrayList<Session>());
    /**
     * A daemon timer shared by the keep-alive task and the arrival tasks of all sessions.
     */
    final Timer timer = new Timer(true);
    /** Seconds sent as the server's time at start; null follows the wall clock. */
    public volatile Integer timeBase;
    /**
     * Incremented for each type 6 packet from any client.
     */
    public volatile int keepAliveAnswers;
    /**
     * Person index handed out at each login, starting at 500, so two logins never share an index.
     */
    int nextPerson = 500;
    /**
     * Text of each type 4 packet received from any client.
     */
    public final List<String> logs = Collections.synchronizedList(new ArrayList<String>());

    public static void main(String[] args) throws Exception {
        // Port from the first argument, else 10000; accounts file from the second, else
        // accounts.txt in the working directory.
        start(args.length > 0 ? Integer.parseInt(args[0]) : 10000, new File(args.length > 1 ? args[1] : "accounts.txt"));
        System.out.println("Game server stand-in on 127.0.0.1");
        // A thread joining itself never returns, so main blocks here while the server runs.
        Thread.currentThread().join();
    }

    public static GameServer start(int port, File accounts) throws IOException {
        final GameServer server = new GameServer(port, accounts);
        // The accept loop runs on its own thread so that start can return the server to its
        // caller.
        new Thread(new Runnable() {
            public void run() {
                server.accept();
            }
        }).start();
        server.timer.schedule(new TimerTask() {
            public void run() {
                // A session removed meanwhile can still get one more packet; if that write fails,
                // send closes its socket.
                for (Session s : server.sessions.toArray(new Session[0])) s.send(6, new Packet());
            }
        }, 3000, 3000);
        return server;
    }

    GameServer(int port, File accounts) throws IOException {
        socket = new ServerSocket();
        // Set before bind so a restart can take the port while old connections still hold it.
        socket.setReuseAddress(true);
        socket.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port));
        this.accounts = accounts;
    }

    void accept() {
        try {
            // The loop ends only when accept throws, which happens once stop closes the socket.
            while (true) {
                final Session s = new Session(socket.accept());
                sessions.add(s);
                new Thread(s).start();
            }
        } catch (IOException closed) {
            // stopped
        }
    }

    /** Closes the port and every connection. */
    public void stop() throws IOException {
        // The timer is cancelled first so no keep-alive or arrival runs against sockets that are
        // being closed; closing each client makes its read throw, and its run loop then cleans up.
        timer.cancel();
        socket.close();
        for (Session s : sessions.toArray(new Session[0])) s.close();
    }

    int time() {
        long now = System.currentTimeMillis() / 1000;
        // With timeBase set, every login reports that fixed value instead of the clock.
        return timeBase == null ? (int) now : timeBase;
    }

    /** login -> {password, nick, gender}, read from the accounts file: login TAB password TAB nick TAB gender. */
    synchronized Map<String, String[]> loadAccounts() throws IOException {
        // The file is read anew on each call, so edits made while the server runs count at the
        // next login.
        Map<String, String[]> map = new HashMap<String, String[]>();
        if (!accounts.exists()) return map;
        BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(accounts), "UTF-8"));
        for (String line; (line = in.readLine()) != null; ) {
            // The limit -1 keeps trailing empty fields, so a line with an empty gender still has
            // four fields; lines with any other count are skipped, and a later line for the same
            // login replaces an earlier one.
            String[] f = line.split("\t", -1);
            if (f.length == 4) map.put(f[0], new String[]{f[1], f[2], f[3]});
        }
        in.close();
        return map;
    }

    synchronized boolean register(String login, String password, String nick, int gender) throws IOException {
        // A tab in any field would break the line format; a login already on file is refused.
        // Holding the server lock across the check and the append keeps two sessions from
        // registering the same login.
        if (login.isEmpty() || login.contains("\t") || password.contains("\t") || nick.contains("\t") || loadAccounts().containsKey(login)) return false;
        // Opened in append mode, so existing accounts are kept.
        Writer out = new OutputStreamWriter(new FileOutputStream(accounts, true), "UTF-8");
        out.write(login + "\t" + password + "\t" + nick + "\t" + gender + "\n");
        out.close();
        return true;
    }

    /** A payload under construction, little-endian. */
    static class Packet {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

        Packet u8(int v) {
            // ByteArrayOutputStream.write(int) keeps only the low 8 bits.
            bytes.write(v);
            return this;
        }

        Packet u16(int v) {
            // Low byte first: 0x1234 is written as 34 12.
            return u8(v).u8(v >> 8);
        }

        Packet i32(int v) {
            // 0x8003 is written as 03 80 00 00.
            return u16(v).u16(v >> 16);
        }

        Packet f32(float v) {
            return i32(Float.floatToIntBits(v));
        }

        Packet str(String s) {
            byte[] b = utf8(s);
            // A single length byte counting UTF-8 bytes, not characters, matching Reader.str.
            bytes.write(b.length);
            bytes.write(b, 0, b.length);
            return this;
        }

        static byte[] utf8(String s) {
            try {
                return s.getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** An object of the world as the server keeps it; record() is its code 16 record. */
    static class Thing {
        int type, index, region, code, cloth, hand, mode;
        float x, y, z, heading, radius;
        String name;

        Thing(int type, int index, int region, float x, float y, float z) {
            this.type = type;
            this.index = index;
            this.region = region;
            this.x = x;
            this.y = y;
            this.z = z;
        }

        boolean isPerson() {
            return type == 8 || type == 9;
        }

        Packet record() {
            // Type 64 has only a u16 code after the type byte. Types 2, 8 and 9 carry their i32
            // index; all others go straight to region and position.
            Packet p = new Packet().u8(type);
            if (type == 64) return p.u16(code);
            if (type == 2 || isPerson()) p.i32(index);
            p.u16(region).f32(x).f32(y).f32(z);
            // Types 0 and 2 end with four fixed floats and the code.
            if (type == 0 || type == 2) return p.f32(0).f32(0).f32(0).f32(1).u16(code);
            if (isPerson()) {
                // Only type 8 carries mode and name before cloth, and hand after it; type 9 ends
                // at cloth.
                p.f32(heading);
                if (type == 8) p.u8(mode).str(name);
                p.u16(cloth);
                return type == 8 ? p.u16(hand) : p;
            }
            // Types other than 0, 2, 8, 9 and 64 end with a byte 1, the name and the code, and
            // type 58 puts its radius before them.
            if (type == 58) p.f32(radius);
            return p.u8(1).str(name).u16(code);
        }
    }

    class Session implements Runnable {
        final Socket client;
        final OutputStream out;
        final List<Thing> world = new ArrayList<Thing>();
        /** Region ids in the client's slot order, and the regions whose objects the client holds. */
        final List<Integer> slots = new ArrayList<Integer>();
        final Set<Integer> loaded = new HashSet<Integer>();
        /**
         * A TreeMap, so packet 25 lists the inventory in ascending id order.
         */
        final Map<Integer, Integer> inventory = new TreeMap<Integer, Integer>();
        /**
         * Pairs of {id, count}: given holds what the client has put into the current trade,
         * offered what the server puts in.
         */
        final List<int[]> given = new ArrayList<int[]>(), offered = new ArrayList<int[]>();
        Thing me;
        String login;
        /**
         * Pending task that calls cross when the current walk ends; null before the first walk
         * that changes region.
         */
        TimerTask arrival;
        /**
         * Walk start time and duration in milliseconds, with its start and end in world x / y,
         * read by position.
         */
        long walkStart, walkTime;
        float fromX, fromY, toX, toY;

        Session(Socket client) throws IOException {
            this.client = client;
            this.out = client.getOutputStream();
        }

        void close() {
            try {
                client.close();
            } catch (IOException e) {
                // already closed
            }
        }

        /**
         * Synchronized so the timer thread and the reader thread never interleave the bytes of two
         * frames.
         */
        synchronized void send(int type, Packet p) {
            byte[] b = p.bytes.toByteArray();
            try {
                // Frame header: 42, type, then the payload length low byte first.
                out.write(new byte[]{42, (byte) type, (byte) b.length, (byte) (b.length >> 8)});
                out.write(b);
                out.flush();
            } catch (IOException e) {
                // Closing the socket makes the blocked read in run throw, so that thread ends the
                // session.
                close();
            }
        }

        public void run() {
            try {
                DataInputStream in = new DataInputStream(client.getInputStream());
                while (true) {
                    // Any first byte other than 42 ends the connection, since there is no way to
                    // find the next frame.
                    if (in.readUnsignedByte() != 42) throw new IOException("bad packet");
                    int type = in.readUnsignedByte();
                    int len = in.readUnsignedByte() | in.readUnsignedByte() << 8;
                    byte[] payload = new byte[len];
                    in.readFully(payload);
                    synchronized (this) {
                        // Held across handle so the arrival task, which takes the same lock, never
                        // runs in the middle of a packet.
                        handle(type, new Reader(payload));
                    }
                }
            } catch (IOException e) {
                // the client went away
            } finally {
                // Cancelled so the timer does not cross a session that has ended; removal stops
                // the keep-alive packets.
                if (arrival != null) arrival.cancel();
                sessions.remove(this);
                close();
            }
        }

        void handle(int type, Reader r) throws IOException {
            if (type == 0 || type == 2) {
                // The first payload byte of a login or registration is read and ignored.
                r.u8();
                String login = r.str(), password = r.str();
                String refusal;
                if (type == 2) {
                    String nick = r.str();
                    // A registration carries the nick and then a gender byte.
                    refusal = register(login, password, nick, r.u8()) ? null : "Логин занят или пуст";
                } else {
                    String[] account = loadAccounts().get(login);
                    refusal = account == null ? "Нет такого логина" : !account[0].equals(password) ? "Неверный пароль" : null;
                }
                if (refusal != null) {
                    // A refused session keeps me null, so handle ignores its game packets until a
                    // later login succeeds.
                    send(4, new Packet().u8(0).str(refusal));
                    return;
                }
                this.login = login;
                send(1, new Packet().i32(time()));
                // The accounts are read again so that an account registered just now is found.
                enterWorld(loadAccounts().get(login));
            } else if (type == 4) {
                String text = r.str();
                logs.add(text);
                System.out.println("Client log: " + text);
            } else if (type == 6) {
                keepAliveAnswers++;
            } else if (me == null) {
                // Before login, any packet type other than 0, 2, 4 and 6 is dropped without a
                // reply.
                return;
            } else if (type == 28) {
                // Chat goes back only to the sender, prefixed with its own name.
                send(28, new Packet().u8(0).str(me.name + ": " + r.str()));
            } else if (type == 46) {
                int region = r.u16();
                // Java evaluates operands left to right, so the region-local x is read before y;
                // region 2 with x 3 gives world x 23.
                walk(origin(region) + r.f32(), r.f32());
            } else if (type == 48) {
                act(r.u8(), find(r.i32()));
            } else if (type == 34) {
                // The reply byte is the chosen field, shifted by one: choice 0 gives cloth 1.
                me.cloth = 1 + r.u8();
                send(18, new Packet().i32(me.index).u8(0x10).u16(me.cloth));
            } else if (type == 38) {
                // The requested count is capped at what is held, so asking for 5 of an id held 3
                // times uses 3.
                int action = r.u8(), id = r.u16(), count = Math.min(r.u16(), count(id));
                // Action 0 is allowed only for ids 0x8000, 0x8001 and 0x8006, action 1 only for
                // 0x8004, 0x8006 and 0x8007; any other action is never refused.
                String refusal = action == 0 && id != 0x8000 && id != 0x8001 && id != 0x8006 ? "Это нельзя съесть"
                        : action == 1 && id != 0x8004 && id != 0x8006 && id != 0x8007 ? "Это нельзя надеть" : null;
                if (refusal != null) {
                    send(4, new Packet().u8(0).str(refusal));
                    return;
                }
                // Action 1 puts the item in hand and reports kind 8 without using it up.
                if (action == 1) {
                    me.hand = id;
                    send(18, new Packet().i32(me.index).u8(8).u16(id));
                    return;
                }
                setCount(id, count(id) - count);
                // Only action 0 sends this second 26 record, with 4 for 0x8006 and 3 for the other
                // ids.
                if (action == 0) send(26, new Packet().u16(id == 0x8006 ? 4 : 3).u16(200));
            } else if (type == 39) {
                me.hand = 0;
                send(18, new Packet().i32(me.index).u8(8).u16(0));
            } else if (type == 56) {
                trade(r);
            }
        }

        void enterWorld(String[] account) {
            // Rebuilt on each login, so logging in again on one connection starts from a fresh
            // world.
            world.clear();
            for (int region : REGIONS) {
                Thing ground = new Thing(0, -1, region, 0, 0, 0);
                ground.code = 1;
                world.add(ground);
            }
            // Models with a code of 0x8000 or more are picked up as that item; the others toggle
            // between codes 256 and 300 in act.
            world.add(model(2, 10, 1, 4, -3, 256));
            world.add(model(2, 11, 1, -5, -4, 300));
            world.add(model(2, 12, 1, 1, -1, 32768));
            world.add(model(2, 13, 1, -2, 2, 0x8002));
            world.add(model(2, 14, 2, 3, 2, 256));
            // The bot has no name, so act reports a fixed name for it.
            Thing bot = new Thing(9, 20, 1, 0, -3, 0);
            bot.cloth = 3;
            world.add(bot);
            Thing guide = new Thing(8, 21, 1, 0, 1.2f, 0);
            guide.name = "Проводник";
            guide.cloth = 5;
            world.add(guide);
            Thing zone = new Thing(16, -1, 1, -4, 4, 0);
            zone.name = "Поляна";
            zone.code = 1;
            world.add(zone);
            Thing text = new Thing(58, -1, 1, 5, 5, 0);
            text.name = "Табличка";
            text.code = 2;
            text.radius = 3;
            world.add(text);
            Thing bundle = new Thing(64, -1, 1, 0, 0, 0);
            bundle.code = 1;
            world.add(bundle);
            me = new Thing(8, nextPerson++, 1, 0, 0, 0);
            // An empty nick falls back to the login; the account's gender field becomes the
            // starting cloth.
            me.name = account[1].isEmpty() ? login : account[1];
            me.cloth = Integer.parseInt(account[2]);
            world.add(me);
            // The person starts at rest, so position returns the origin until the first walk.
            fromX = toX = me.x;
            fromY = toY = me.y;
            slots.clear();
            loaded.clear();
            sendRegions();
            // Both regions are sent in full at entry, each object except the person itself, which
            // follows in its own record.
            for (int region : REGIONS) load(region);
            send(16, me.record());
            send(24, new Packet().i32(me.index));
            inventory.clear();
            inventory.put(0x8000, 3);
            inventory.put(0x8002, 5);
            inventory.put(0x8004, 1);
            // The leading 6 is the number of id / value pairs that follow: three fixed pairs plus
            // the three inventory entries put in just above, so changing either set means changing
            // this count.
            Packet params = new Packet().u8(6).u16(0).u16(80).u16(1).u16(60).u16(2).u16(100);
            for (Map.Entry<Integer, Integer> e : inventory.entrySet()) params.u16(e.getKey()).u16(e.getValue());
            send(25, params);
            send(28, new Packet().u8(1).str("Добро пожаловать, " + me.name + "!"));
            send(28, new Packet().u8(0).str("Стрелки: осмотреться. 1 и FIRE: идти. 3, 7, 9 и FIRE: действия. #: инвентарь."));
        }

        Thing model(int type, int index, int region, float x, float y, int code) {
            Thing t = new Thing(type, index, region, x, y, 0);
            t.code = code;
            return t;
        }

        float origin(int region) {
            return (region - 1) * REGION_SIZE;
        }

        void sendRegions() {
            Packet p = new Packet().u8(REGIONS.length);
            for (int region : REGIONS) {
                // A region is appended only the first time it is seen, so slot indices stay the
                // same across resends.
                if (!slots.contains(region)) slots.add(region);
                // Each region record holds the id, its origin x and two zeros.
                p.u16(region).i32((int) origin(region)).i32(0).i32(0);
            }
            send(10, p);
        }

        /** Sends the objects of a region the client does not hold. */
        void load(int region) {
            // Set.add returns false for a region already held, so its objects are never sent
            // twice.
            if (!loaded.add(region)) return;
            for (Thing t : world)
                if (t.region == region && t != me) send(16, t.record());
        }

        Thing find(int index) {
            // The first match wins; ground, zone, sign and bundle all have index -1, so index -1
            // finds the ground of region 1.
            for (Thing t : world)
                if (t.index == index) return t;
            return null;
        }

        /** Where the person is now on its way, in world x / y. */
        float[] position() {
            // Elapsed time as a fraction of walkTime, capped at 1; walkTime 0 means at rest. From
            // (0, 0) to (6, 0), 1000 ms into a 2000 ms walk gives (3, 0).
            float f = walkTime == 0 ? 1 : Math.min(1, (System.currentTimeMillis() - walkStart) / (float) walkTime);
            return new float[]{fromX + (toX - fromX) * f, fromY + (toY - fromY) * f};
        }

        /** Corrects the person to where the server has it, then walks it to (x, y) (world). */
        void walk(float x, float y) {
            float[] at = position();
            float o = origin(me.region);
            // Kind 1 places the person where the server has it now, in region-local x, before kind
            // 2 starts the new walk with speed, local target and heading.
            send(18, new Packet().i32(me.index).u8(1).f32(at[0] - o).f32(at[1]).f32(me.z).f32(0));
            float dx = x - at[0], dy = y - at[1];
            send(18, new Packet().i32(me.index).u8(2).f32(SPEED).f32(x - o).f32(y).f32((float) Math.atan2(dy, dx)));
            fromX = at[0];
            fromY = at[1];
            toX = x;
            toY = y;
            walkStart = System.currentTimeMillis();
            walkTime = (long) (Math.sqrt(dx * dx + dy * dy) / SPEED * 1000);
            // The record position becomes the destination at once, in the current region's local
            // x.
            me.x = x - o;
            me.y = y;
            // The region is chosen by world x against half a region: x below 10 is region 1,
            // otherwise region 2.
            final int target = x < REGION_SIZE / 2 ? 1 : 2;
            // A new walk replaces any pending arrival, so turning back mid-walk does not cross.
            if (arrival != null) arrival.cancel();
            if (target == me.region) return;
            // The target region's objects are sent before arrival; this does nothing if they are
            // already held.
            load(target);
            arrival = new TimerTask() {
                public void run() {
                    synchronized (Session.this) {
                        cross(target);
                    }
                }
            };
            timer.schedule(arrival, walkTime);
        }

        /** The person has come into another region: 20 for it, 11 for the slot left behind, 10 again, then
         * the objects of the region left behind, which 10 still lists as a neighbour. */
        void cross(int region) {
            int left = me.region;
            // A walk to world x 23 from region 1 leaves me.x at 23; crossing into region 2
            // subtracts 20, giving 3.
            me.x += origin(left) - origin(region);
            me.region = region;
            send(20, new Packet().i32(me.index).u16(region));
            // The slot index of the region left behind, so leaving region 1 sends slot 0.
            send(11, new Packet().u8(1).u8(slots.indexOf(left)));
            loaded.remove(left);
            sendRegions();
            // Taken out of loaded first so that load sends the objects of the region left behind
            // again.
            load(left);
        }

        void act(int how, Thing t) {
            // An index that matches nothing is ignored.
            if (t == null) return;
            if (t.isPerson()) {
                // For a person, how 0 reports the name, 1 opens a trade, 16 sends kind 4 with
                // value 2, and 32 opens the clothes form; other values do nothing.
                if (how == 0) send(4, new Packet().u8(0).str(t.name == null ? "Бот" : t.name));
                else if (how == 1) send(56, new Packet().u8(1).i32(t.index));
                else if (how == 16) send(18, new Packet().i32(t.index).u8(4).u8(2));
                else if (how == 32) clothesForm();
                return;
            }
            if (how == 0) {
                // Any object whose code is below 0x8000 is picked up as item 0x8002, so taking the
                // model with code 256 adds one 0x8002.
                int item = t.code >= 0x8000 ? t.code : 0x8002;
                world.remove(t);
                setCount(item, count(item) + 1);
                send(17, new Packet().i32(t.index));
            } else if (how == 16) {
                // Any code other than 256, 300 included, becomes 256 after this toggle.
                t.code = t.code == 256 ? 300 : 256;
                send(18, new Packet().i32(t.index).u8(1).u16(t.code));
            } else if (how == 32) {
                clothesForm();
            }
        }

        void clothesForm() {
            String[] labels = {"Синяя", "Зелёная", "Жёлтая"};
            // Title, field count (the prompt plus one field per label), a type 0 prompt field,
            // then one type 4 field per label.
            Packet p = new Packet().str("Одежда").u8(labels.length + 1).u8(0).str("Выберите одежду");
            for (String label : labels) p.u8(4).str(label);
            send(34, p);
        }

        int count(int id) {
            Integer c = inventory.get(id);
            return c == null ? 0 : c;
        }

        void setCount(int id, int count) {
            // A total at or below zero removes the entry, and 26 then reports 0x8000 in place of a
            // count.
            if (count > 0) inventory.put(id, count);
            else inventory.remove(id);
            send(26, new Packet().u16(id).u16(count > 0 ? count : 0x8000));
        }

        void trade(Reader r) throws IOException {
            int step = r.u8();
            if (step == 2) {
                // The count is capped at what is held, and an item not held is ignored.
                int id = r.u16(), count = Math.min(r.u16(), count(id));
                if (count <= 0) return;
                given.add(new int[]{id, count});
                send(56, new Packet().u8(3).u16(id).u16(count));
                // Only the first item given in a trade makes the server offer 2 of 0x8003.
                if (offered.isEmpty()) {
                    offered.add(new int[]{0x8003, 2});
                    send(56, new Packet().u8(4).u16(0x8003).u16(2));
                }
                return;
            }
            // Step 5 commits only if the client's count matches the number of items offered; the
            // short circuit reads that u16 only for step 5. Giving the one 0x8004 held removes it
            // and leaves two of 0x8003.
            if (step == 5 && r.u16() == offered.size()) {
                for (int[] g : given) setCount(g[0], count(g[0]) - g[1]);
                for (int[] o : offered) setCount(o[0], count(o[0]) + o[1]);
            }
            // Any other step, or a count that does not match, cancels the trade; both outcomes
            // clear the lists and send step 7.
            given.clear();
            offered.clear();
            send(56, new Packet().u8(7));
        }
    }

    static class Reader {
        final DataInputStream in;

        Reader(byte[] payload) {
            in = new DataInputStream(new ByteArrayInputStream(payload));
        }

        int u8() throws IOException {
            return in.readUnsignedByte();
        }

        int u16() throws IOException {
            // Little-endian, mirroring Packet: bytes 34 12 read as 0x1234.
            return u8() | u8() << 8;
        }

        int i32() throws IOException {
            // Two u16 of 0xFFFF combine to -1, so index -1 survives the round trip.
            return u16() | u16() << 16;
        }

        float f32() throws IOException {
            return Float.intBitsToFloat(i32());
        }

        String str() throws IOException {
            // A payload shorter than its fields throws EOFException, which ends the whole
            // connection through run.
            byte[] b = new byte[u8()];
            in.readFully(b);
            return new String(b, "UTF-8");
        }
    }
}
