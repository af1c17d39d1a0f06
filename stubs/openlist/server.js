// Stand-in for an OpenList server, for local runs and tests: serves a local folder
// through the part of the HTTP API that this project calls.
//
// Usage: node stubs/openlist/server.js --port 5244 --root <dir> --account <file>
// (fallbacks: OPENLIST_STUB_PORT, OPENLIST_STUB_ROOT, OPENLIST_STUB_ACCOUNT).
// The account file is JSON {"username": "...", "password": "..."} and is re-read on
// every login and every token check, so rewriting it changes the password at once.
'use strict';

const http = require('node:http');
const fs = require('node:fs');
const path = require('node:path');
const crypto = require('node:crypto');

function option(name, envName) {
  const i = process.argv.indexOf('--' + name);
  if (i !== -1 && i + 1 < process.argv.length) return process.argv[i + 1];
  return process.env[envName];
}

const portArg = option('port', 'OPENLIST_STUB_PORT') || '5244';
const rootArg = option('root', 'OPENLIST_STUB_ROOT');
const accountFile = option('account', 'OPENLIST_STUB_ACCOUNT');
if (!rootArg || !accountFile || !/^\d+$/.test(portArg)) {
  console.error('usage: node server.js --port <port> --root <dir> --account <file>');
  process.exit(2);
}
let root;
try {
  root = fs.realpathSync(rootArg);
  if (!fs.statSync(root).isDirectory()) throw new Error('not a directory');
} catch (err) {
  console.error('bad --root ' + rootArg + ': ' + err.message);
  process.exit(2);
}

const tokens = new Map(); // token -> { username, password } as at issue

function readAccount() {
  try {
    const account = JSON.parse(fs.readFileSync(accountFile, 'utf8'));
    if (typeof account.username === 'string' && typeof account.password === 'string') return account;
  } catch (err) {
    // unreadable or broken account file: nobody can log in
  }
  return null;
}

function tokenValid(header) {
  if (!header) return false;
  const token = header.startsWith('Bearer ') ? header.slice(7).trim() : header.trim();
  const issued = tokens.get(token);
  const account = readAccount();
  return Boolean(issued && account &&
    account.username === issued.username && account.password === issued.password);
}

// Maps an API path ("/" = root) to an existing file system path inside root, or null.
function resolvePath(apiPath) {
  if (typeof apiPath !== 'string' || apiPath.includes('\0')) return null;
  const full = path.resolve(root, '.' + path.posix.sep + apiPath);
  if (full !== root && !full.startsWith(root + path.sep)) return null;
  try {
    const real = fs.realpathSync(full);
    if (real !== root && !real.startsWith(root + path.sep)) return null;
    return real;
  } catch (err) {
    return null;
  }
}

function entryInfo(name, stat) {
  return {
    name,
    size: stat.isDirectory() ? 0 : stat.size,
    is_dir: stat.isDirectory(),
    modified: stat.mtime.toISOString(),
  };
}

function send(res, status, code, message, data) {
  const body = JSON.stringify({ code, message, data: data === undefined ? null : data });
  res.writeHead(status, { 'Content-Type': 'application/json; charset=utf-8', 'Content-Length': Buffer.byteLength(body) });
  res.end(body);
}

function readJson(req, callback) {
  const chunks = [];
  req.on('data', (chunk) => chunks.push(chunk));
  req.on('end', () => {
    let body;
    try {
      body = JSON.parse(Buffer.concat(chunks).toString('utf8') || '{}');
    } catch (err) {
      body = null;
    }
    callback(body !== null && typeof body === 'object' && !Array.isArray(body) ? body : null);
  });
}

function login(body, res) {
  if (typeof body.username !== 'string' || typeof body.password !== 'string' || !body.username) {
    return send(res, 200, 400, 'username and password are required');
  }
  const account = readAccount();
  if (!account || account.username !== body.username || account.password !== body.password) {
    return send(res, 200, 400, 'password is incorrect');
  }
  const token = crypto.randomBytes(32).toString('hex');
  tokens.set(token, { username: account.username, password: account.password });
  send(res, 200, 200, 'success', { token });
}

function list(body, res) {
  const dir = resolvePath(body.path === undefined ? '/' : body.path);
  let names;
  try {
    if (!dir || !fs.statSync(dir).isDirectory()) return send(res, 200, 500, 'object not found');
    names = fs.readdirSync(dir).filter((name) => !name.startsWith('.')).sort((a, b) => (a < b ? -1 : a > b ? 1 : 0));
  } catch (err) {
    return send(res, 200, 500, 'object not found');
  }
  const entries = [];
  for (const name of names) {
    try {
      entries.push(entryInfo(name, fs.statSync(path.join(dir, name))));
    } catch (err) {
      // vanished or unreadable entry: leave it out
    }
  }
  const page = Number.isInteger(body.page) && body.page > 0 ? body.page : 1;
  const perPage = Number.isInteger(body.per_page) && body.per_page > 0 ? body.per_page : 0;
  const content = perPage ? entries.slice((page - 1) * perPage, page * perPage) : entries;
  send(res, 200, 200, 'success', { content, total: entries.length });
}

function get(body, res, port) {
  const apiPath = typeof body.path === 'string' ? body.path : '/';
  const target = resolvePath(apiPath);
  let stat;
  try {
    if (!target) return send(res, 200, 500, 'object not found');
    stat = fs.statSync(target);
  } catch (err) {
    return send(res, 200, 500, 'object not found');
  }
  const relative = path.relative(root, target).split(path.sep).filter(Boolean);
  const info = entryInfo(relative.length ? relative[relative.length - 1] : '', stat);
  info.raw_url = stat.isDirectory() ? ''
    : 'http://127.0.0.1:' + port + '/d/' + relative.map(encodeURIComponent).join('/');
  send(res, 200, 200, 'success', info);
}

function download(urlPath, res) {
  let apiPath;
  try {
    apiPath = urlPath.slice(2).split('/').map(decodeURIComponent).join('/');
  } catch (err) {
    apiPath = null;
  }
  const file = apiPath === null ? null : resolvePath(apiPath);
  let stat;
  try {
    stat = file && fs.statSync(file);
  } catch (err) {
    stat = null;
  }
  if (!stat || !stat.isFile()) return send(res, 404, 404, 'not found');
  res.writeHead(200, { 'Content-Type': 'application/octet-stream', 'Content-Length': stat.size });
  fs.createReadStream(file).on('error', () => res.destroy()).pipe(res);
}

const routes = { '/api/auth/login': login, '/api/fs/list': list, '/api/fs/get': get };

const server = http.createServer((req, res) => {
  const urlPath = req.url.split('?')[0];
  if (req.method === 'GET' && urlPath.startsWith('/d/')) return download(urlPath, res);
  const handler = req.method === 'POST' ? routes[urlPath] : undefined;
  if (!handler) return send(res, 404, 404, 'not found');
  if (handler !== login && !tokenValid(req.headers.authorization)) {
    req.resume();
    return send(res, 200, 401, 'token is invalidated');
  }
  readJson(req, (body) => {
    if (!body) return send(res, 200, 400, 'bad request');
    handler(body, res, server.address().port);
  });
});

server.listen(Number(portArg), '127.0.0.1', () => {
  console.log('OpenList stand-in listening on http://127.0.0.1:' + server.address().port + ' serving ' + root);
});
