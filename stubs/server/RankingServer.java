// Stand-in for the game's two servers, the net ranking (rankingreg.php) and the mini notices
// (getinfo.php), for trying the game on this machine. It is not part of the app and the build
// does not compile it. Run from the project root: java stubs/server/RankingServer.java PORT
// and start the game with -Dfreecell.server=http://localhost:PORT (see README).
//
// It answers in the formats the game parses and keeps in memory what it is sent: per app
// (FreeCell_1 .. FreeCell_4) the best score of each id, the latest hundred scores and the
// comments. getinfo.php answers with the text of stubs/server/notice.txt (lines starting with
// # left out). Every request is printed on standard output.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RankingServer {
	/** Shown for a top-three place nobody holds: the game's own score of an empty table row. */
	static final int EMPTY = -8000;

	static class Board {
		final Map<Integer, Integer> best = new HashMap<>();
		final Map<Integer, String> comments = new HashMap<>();
		final List<Integer> latest = new ArrayList<>();
	}

	static final Map<String, Board> boards = new HashMap<>();
	static int nextId = 1;

	public static void main(String[] args) throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", Integer.parseInt(args[0])), 0);
		server.createContext("/app/FreeCell/rankingreg.php", RankingServer::ranking);
		server.createContext("/common/getinfo.php", RankingServer::info);
		server.start();
		System.out.println("listening on http://localhost:" + server.getAddress().getPort());
	}

	static synchronized void ranking(HttpExchange ex) throws java.io.IOException {
		Map<String, String> q = query(ex);
		String reply;
		try {
			Board board = boards.computeIfAbsent(q.get("app"), k -> new Board());
			int id = Integer.parseInt(q.get("id"));
			if (id == 0) {
				id = nextId++;
			}
			int score = Integer.parseInt(q.get("score"));
			if (q.containsKey("comment")) {
				board.comments.put(id, q.get("comment"));
				reply = "OK";
			} else {
				if (!q.containsKey("getonly")) {
					board.best.merge(id, score, Math::max);
					board.latest.add(score);
					if (board.latest.size() > 100) {
						board.latest.remove(0);
					}
				}
				Integer mine = board.best.get(id);
				List<Integer> top = new ArrayList<>(board.best.values());
				top.sort((a, b) -> b - a);
				while (top.size() < 3) {
					top.add(EMPTY);
				}
				// OK|rank|or lower (1: not registered, so below all)|registered|1st|2nd|3rd|id|rank in the latest 100
				reply = "OK|" + rank(board.best.values(), mine) + "|" + (mine == null ? 1 : 0) + "|" + board.best.size()
						+ "|" + top.get(0) + "|" + top.get(1) + "|" + top.get(2) + "|" + id + "|" + rank(board.latest, mine);
			}
		} catch (RuntimeException e) {
			reply = "NG|" + e;
		}
		answer(ex, reply, StandardCharsets.US_ASCII);
	}

	/** 1 + the number of higher scores; after all of them when there is no score. */
	static int rank(Iterable<Integer> scores, Integer mine) {
		int rank = 1;
		for (int s : scores) {
			if (mine == null || s > mine) {
				rank++;
			}
		}
		return rank;
	}

	static void info(HttpExchange ex) throws java.io.IOException {
		query(ex);
		StringBuilder reply = new StringBuilder();
		for (String line : Files.readAllLines(Paths.get("stubs/server/notice.txt"), StandardCharsets.UTF_8)) {
			if (!line.startsWith("#")) {
				reply.append(reply.length() > 0 ? "\n" : "").append(line);
			}
		}
		answer(ex, reply.toString(), Charset.forName("Shift_JIS"));
	}

	static Map<String, String> query(HttpExchange ex) {
		System.out.println(ex.getRequestURI());
		Map<String, String> q = new HashMap<>();
		String raw = ex.getRequestURI().getRawQuery();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			int eq = pair.indexOf('=');
			q.put(eq < 0 ? pair : pair.substring(0, eq), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return q;
	}

	static void answer(HttpExchange ex, String reply, Charset charset) throws java.io.IOException {
		System.out.println("  -> " + reply.replace("\n", "\\n"));
		byte[] body = reply.getBytes(charset);
		ex.sendResponseHeaders(200, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}
}
