"""Stand-in for the vendor's tutorial-video service, which can't be reached here.

python3 stubs/server.py PORT serves POST /web.GetTutorialVideos on 127.0.0.1, paging its
catalogue by cursor, 10 videos a page, as gzip-compressed JSON; and GET /thumb/<id>.png,
one placeholder picture for every video.
"""
import datetime
import gzip
import json
import os
import sys
import urllib.parse
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

PAGE = 10
TOPICS = ["Tạo tài khoản", "Đăng nhập", "Tìm bài hát", "Hát karaoke", "Thu âm", "Chỉnh giọng",
          "Thêm hiệu ứng", "Song ca", "Mời bạn hát cùng", "Đăng bài thu", "Chia sẻ bài hát",
          "Tặng quà", "Nạp xu", "Phòng hát trực tuyến", "Tạo phòng", "Làm chủ phòng", "Theo dõi bạn bè",
          "Nhắn tin", "Bình luận", "Bảng xếp hạng", "Cuộc thi", "Hồ sơ cá nhân", "Đổi ảnh đại diện",
          "Cài đặt thông báo", "Báo lỗi"]
START = datetime.datetime(2026, 12, 1, 9, 0, 0)
# Newest first, each added two days before the one above it.
CATALOGUE = [{"youtubeId": "helpTut%04d" % i,
              "addTime": (START - datetime.timedelta(days=2 * i)).strftime("%Y-%m-%dT%H:%M:%S"),
              "duration": 60 + 15 * i,
              "title": "Hướng dẫn: " + topic,
              "description": topic,
              "viewCounter": 9000 - 317 * i,
              "playlist": "tutorials"} for i, topic in enumerate(TOPICS)]
THUMBNAIL = open(os.path.join(os.path.dirname(os.path.abspath(__file__)), "thumbnail.png"), "rb").read()


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        if self.path != "/web.GetTutorialVideos":
            return self.send_error(404)
        form = urllib.parse.parse_qs(self.rfile.read(int(self.headers.get("Content-Length", 0))).decode())
        try:
            # The cursor is where the next page starts; none means the first page.
            start = int(json.loads(form["parameters"][0]).get("cursor") or 0)
        except (KeyError, ValueError, AttributeError):
            return self.send_error(400, "parameters missing or not JSON")
        videos = [dict(v, thumbnail="http://%s/thumb/%s.png" % (self.headers["Host"], v["youtubeId"]))
                  for v in CATALOGUE[start:start + PAGE]]
        body = json.dumps({"videos": videos, "cursor": str(start + len(videos))}).encode()
        self.answer(gzip.compress(body), "application/json; charset=utf-8", gzipped=True)

    def do_GET(self):
        if not (self.path.startswith("/thumb/") and self.path.endswith(".png")):
            return self.send_error(404)
        self.answer(THUMBNAIL, "image/png")

    def answer(self, body, content_type, gzipped=False):
        self.send_response(200)
        self.send_header("Content-Type", content_type)
        if gzipped:
            self.send_header("Content-Encoding", "gzip")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)


if __name__ == "__main__":
    ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1])), Handler).serve_forever()
