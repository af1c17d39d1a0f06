// Stand-in for the TMDB API and image host, for local runs and tests: a small catalogue of
// made-up films served through the calls this project makes.
//
// Usage: node stubs/tmdb/server.js --port 8091 --api-key <key> [--catalogue <file>]
//   Env fallbacks: TMDB_STUB_PORT, TMDB_STUB_API_KEY. Default key if none given: "stub-api-key".
//   The catalogue defaults to catalogue.json beside this script. Listens on 127.0.0.1 only.
//
// Routes:
//   GET /3/search/movie?query=...&api_key=...
//   GET /3/movie/{id}?api_key=...[&append_to_response=credits]
//   GET /t/p/original/<file>, /t/p/w500/<file>   (small PNGs generated in code)
'use strict';

const http = require('http');
const fs = require('fs');
const path = require('path');
const zlib = require('zlib');

function argValue(name) {
  const i = process.argv.indexOf(name);
  return i >= 0 && i + 1 < process.argv.length ? process.argv[i + 1] : undefined;
}

const port = Number(argValue('--port') || process.env.TMDB_STUB_PORT || 8091);
const apiKey = argValue('--api-key') || process.env.TMDB_STUB_API_KEY || 'stub-api-key';
const cataloguePath = argValue('--catalogue') || path.join(__dirname, 'catalogue.json');
const films = JSON.parse(fs.readFileSync(cataloguePath, 'utf8'));

// ---- PNG generation -------------------------------------------------------

const CRC_TABLE = (() => {
  const t = new Uint32Array(256);
  for (let n = 0; n < 256; n++) {
    let c = n;
    for (let k = 0; k < 8; k++) c = c & 1 ? 0xedb88320 ^ (c >>> 1) : c >>> 1;
    t[n] = c >>> 0;
  }
  return t;
})();

function crc32(buf) {
  let c = 0xffffffff;
  for (const b of buf) c = CRC_TABLE[(c ^ b) & 0xff] ^ (c >>> 8);
  return (c ^ 0xffffffff) >>> 0;
}

function chunk(type, data) {
  const len = Buffer.alloc(4);
  len.writeUInt32BE(data.length);
  const body = Buffer.concat([Buffer.from(type, 'ascii'), data]);
  const crc = Buffer.alloc(4);
  crc.writeUInt32BE(crc32(body));
  return Buffer.concat([len, body, crc]);
}

function hashColour(name, salt) {
  let h = 2166136261;
  for (const ch of salt + name) h = Math.imul(h ^ ch.charCodeAt(0), 16777619) >>> 0;
  return [h & 0xff, (h >>> 8) & 0xff, (h >>> 16) & 0xff];
}

// Two-colour image: top half and bottom half, colours derived from the file name.
function makePng(name, width, height) {
  const top = hashColour(name, 'a');
  const bottom = hashColour(name, 'b');
  const raw = Buffer.alloc((width * 3 + 1) * height);
  for (let y = 0; y < height; y++) {
    const row = y * (width * 3 + 1);
    const [r, g, b] = y < height / 2 ? top : bottom;
    raw[row] = 0; // filter: none
    for (let x = 0; x < width; x++) {
      raw[row + 1 + x * 3] = r;
      raw[row + 2 + x * 3] = g;
      raw[row + 3 + x * 3] = b;
    }
  }
  const ihdr = Buffer.alloc(13);
  ihdr.writeUInt32BE(width, 0);
  ihdr.writeUInt32BE(height, 4);
  ihdr[8] = 8; // bit depth
  ihdr[9] = 2; // colour type: RGB
  return Buffer.concat([
    Buffer.from([0x89, 0x50, 0x4e, 0x47, 0x0d, 0x0a, 0x1a, 0x0a]),
    chunk('IHDR', ihdr),
    chunk('IDAT', zlib.deflateSync(raw)),
    chunk('IEND', Buffer.alloc(0)),
  ]);
}

// ---- API ------------------------------------------------------------------

function sendJson(res, status, body) {
  const data = Buffer.from(JSON.stringify(body), 'utf8');
  res.writeHead(status, { 'Content-Type': 'application/json;charset=utf-8', 'Content-Length': data.length });
  res.end(data);
}

function notFound(res) {
  sendJson(res, 404, {
    status_code: 34,
    status_message: 'The resource you requested could not be found.',
    success: false,
  });
}

function summary(f) {
  return {
    id: f.id,
    title: f.title,
    original_title: f.original_title,
    overview: f.overview,
    release_date: f.release_date,
    poster_path: f.poster_path,
    backdrop_path: f.backdrop_path,
    vote_average: f.vote_average,
    vote_count: f.vote_count,
    genre_ids: f.genres.map((g) => g.id),
    original_language: f.original_language,
  };
}

function detail(f, withCredits) {
  const { credits, ...out } = f; // the catalogue entry holds exactly the detail fields
  if (withCredits) out.credits = credits;
  return out;
}

function search(query) {
  const words = (query || '').toLowerCase().split(/\s+/).filter(Boolean);
  if (words.length === 0) return [];
  return films.filter((f) => {
    const title = String(f.title || '').toLowerCase();
    const original = String(f.original_title || '').toLowerCase();
    return words.every((w) => title.includes(w) || original.includes(w));
  });
}

function imageFor(file) {
  for (const f of films) {
    if (f.poster_path && f.poster_path.slice(1) === file) return makePng(file, 40, 60);
    if (f.backdrop_path && f.backdrop_path.slice(1) === file) return makePng(file, 64, 36);
  }
  return null;
}

const server = http.createServer((req, res) => {
  const url = new URL(req.url, 'http://127.0.0.1');
  const p = url.pathname;
  if (req.method !== 'GET') return notFound(res);

  const img = /^\/t\/p\/(?:original|w500)\/([^/]+)$/.exec(p);
  if (img) {
    const png = imageFor(decodeURIComponent(img[1]));
    if (!png) return notFound(res);
    res.writeHead(200, { 'Content-Type': 'image/png', 'Content-Length': png.length });
    return res.end(png);
  }

  if (p.startsWith('/3/') && url.searchParams.get('api_key') !== apiKey) {
    return sendJson(res, 401, {
      status_code: 7,
      status_message: 'Invalid API key: You must be granted a valid key.',
      success: false,
    });
  }

  if (p === '/3/search/movie') {
    const results = search(url.searchParams.get('query')).map(summary);
    return sendJson(res, 200, { page: 1, results, total_pages: 1, total_results: results.length });
  }

  const movie = /^\/3\/movie\/(\d+)$/.exec(p);
  if (movie) {
    const film = films.find((f) => String(f.id) === movie[1]);
    if (!film) return notFound(res);
    const append = (url.searchParams.get('append_to_response') || '').split(',').map((s) => s.trim());
    return sendJson(res, 200, detail(film, append.includes('credits')));
  }

  return notFound(res);
});

server.listen(port, '127.0.0.1', () => {
  console.log(`TMDB stub listening on http://127.0.0.1:${port} (${films.length} films)`);
});
