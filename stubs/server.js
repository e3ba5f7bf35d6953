// Stand-in for the app's server (the real one can't be had here): a small working socket.io and
// HTTP server for what the Android app and other users' clients call. Users and groups come from
// users.json beside it; it listens on 127.0.0.1 on the port given as its first argument and prints
// a line for each event it handles.
// Usage: node stubs/server.js <port>
'use strict';
const http = require('http');
const crypto = require('crypto');
const path = require('path');
const { Server } = require('socket.io');

const data = require(path.join(__dirname, 'users.json'));
const users = new Map(data.users.map((u) => [u.id, u]));
const groups = new Map(data.groups.map((g) => [g.id, g]));
const sessions = new Map(); // sid -> userId
const devices = new Map(); // userId -> [{platform, kind, token}]
const holders = new Map(); // channel key -> tx
const txs = new Map(); // txId -> {id, key, target, sender, socket}

const log = (who, what, detail) =>
  console.log(`${who} ${what}${detail === undefined ? '' : ' ' + JSON.stringify(detail)}`);

function sessionOf(cookieHeader) {
  const m = /(?:^|;\s*)sid=([0-9a-f]+)/.exec(cookieHeader || '');
  return m && sessions.has(m[1]) ? m[1] : null;
}

function readJson(req) {
  return new Promise((resolve) => {
    let body = '';
    req.on('data', (c) => (body += c));
    req.on('end', () => {
      try { resolve(JSON.parse(body || '{}')); } catch (e) { resolve({}); }
    });
  });
}

function reply(res, status, body, headers) {
  res.writeHead(status, Object.assign({ 'Content-Type': 'application/json' }, headers));
  res.end(JSON.stringify(body));
}

const server = http.createServer(async (req, res) => {
  if (req.method !== 'POST') return reply(res, 404, { error: 'not found' });
  const body = await readJson(req);
  const sid = sessionOf(req.headers.cookie);
  if (req.url === '/api/auth/login') {
    const user = users.get(body.userId);
    if (!user) return reply(res, 401, { error: 'unknown user' });
    const id = crypto.randomBytes(16).toString('hex');
    sessions.set(id, user.id);
    log(user.id, 'login');
    return reply(res, 200, { user }, { 'Set-Cookie': `sid=${id}; Path=/; HttpOnly` });
  }
  if (req.url === '/api/auth/logout') {
    if (!sid) return reply(res, 401, { error: 'unauthorized' });
    const userId = sessions.get(sid);
    sessions.delete(sid);
    io.to(`s:${sid}`).emit('session:revoked');
    io.in(`s:${sid}`).disconnectSockets();
    log(userId, 'logout');
    return reply(res, 200, { ok: true });
  }
  if (req.url === '/api/push/devices') {
    if (!sid) return reply(res, 401, { error: 'unauthorized' });
    const userId = sessions.get(sid);
    const list = devices.get(userId) || [];
    list.push({ platform: body.platform, kind: body.kind, token: body.token });
    devices.set(userId, list);
    log(userId, 'push:register', body);
    return reply(res, 201, { ok: true });
  }
  reply(res, 404, { error: 'not found' });
});

const io = new Server(server, { path: '/socket.io', maxHttpBufferSize: 1e7 });

io.use((socket, next) => {
  const sid = sessionOf(socket.handshake.headers.cookie);
  if (!sid) {
    log('-', 'refused');
    return next(new Error('unauthorized'));
  }
  socket.data.sid = sid;
  socket.data.user = users.get(sessions.get(sid));
  next();
});

/** A channel "g:<group>" or "u:<user>" seen from user `me`: its room, key and names. */
function resolve(channel, me) {
  const [kind, id] = String(channel || '').split(':');
  if (kind === 'g' && groups.has(id) && groups.get(id).members.includes(me.id)) {
    const g = groups.get(id);
    return { key: channel, target: `g:${id}`, groupId: id, name: g.name, e2e: !!g.e2e };
  }
  if (kind === 'u' && users.has(id) && id !== me.id) {
    return { key: 'p:' + [me.id, id].sort().join('|'), target: `u:${id}`, groupId: null, name: me.name, e2e: false };
  }
  return null;
}

function endTx(tx, reason) {
  txs.delete(tx.id);
  if (holders.get(tx.key) === tx) holders.delete(tx.key);
  tx.socket.to(tx.target).emit('ptt:end', { txId: tx.id, reason });
}

io.on('connection', (socket) => {
  const me = socket.data.user;
  socket.join([`u:${me.id}`, `s:${socket.data.sid}`]);
  for (const g of groups.values()) if (g.members.includes(me.id)) socket.join(`g:${g.id}`);
  log(me.id, 'connect', socket.handshake.auth);

  socket.on('ptt:start', (p, ack) => {
    const answer = typeof ack === 'function' ? ack : () => {};
    const ch = resolve(p && p.channel, me);
    log(me.id, 'ptt:start', p);
    if (!ch) return answer({ error: 'forbidden' });
    const held = holders.get(ch.key);
    if (held) {
      if (!me.dispatcher) return answer({ error: 'busy', by: held.sender.name });
      held.socket.emit('ptt:revoked', { txId: held.id });
      endTx(held, 'preempted');
      log(me.id, 'ptt:preempt', { txId: held.id });
    }
    const tx = { id: crypto.randomUUID(), key: ch.key, target: ch.target, sender: me, socket };
    const e2e = ch.e2e || !!(p && p.e2e);
    txs.set(tx.id, tx);
    holders.set(ch.key, tx);
    socket.to(ch.target).emit('ptt:start', {
      txId: tx.id, senderId: me.id, groupId: ch.groupId, channelName: ch.name, e2e,
      from: { id: me.id, name: me.name },
    });
    answer({ txId: tx.id, e2e });
  });

  socket.on('ptt:audio', (txId, bytes) => {
    const tx = txs.get(txId);
    if (!tx || tx.socket !== socket) return;
    socket.to(tx.target).emit('ptt:audio', txId, bytes);
    log(me.id, 'ptt:audio', { txId, bytes: bytes ? bytes.length : 0 });
  });

  socket.on('ptt:end', (txId) => {
    const tx = txs.get(txId);
    if (!tx || tx.socket !== socket) return;
    endTx(tx, 'end');
    log(me.id, 'ptt:end', { txId });
  });

  socket.on('ptt:heard', (txId) => log(me.id, 'ptt:heard', { txId }));

  socket.on('ring', (p) => {
    const ch = resolve(p && p.channel, me);
    if (!ch) return;
    socket.to(ch.target).emit('ring', { senderId: me.id, groupId: ch.groupId, channelName: ch.name, from: { name: me.name } });
    log(me.id, 'ring', p);
  });

  socket.on('sos:trigger', (p) => {
    const alert = { id: crypto.randomUUID(), kind: (p && p.kind) || 'SOS', user: { id: me.id, name: me.name }, pos: (p && p.pos) || null };
    io.except(`u:${me.id}`).emit('sos', alert);
    log(me.id, 'sos:trigger', p);
  });

  socket.on('checkin:request', (p) => {
    if (!p || !users.has(p.userId)) return;
    io.to(`u:${p.userId}`).emit('checkin:request', { from: { id: me.id, name: me.name } });
    log(me.id, 'checkin:request', p);
  });

  socket.on('message:send', (p) => {
    const ch = resolve(p && p.channel, me);
    if (!ch) return;
    socket.to(ch.target).emit('message:new', {
      senderId: me.id, sender: { name: me.name }, groupId: ch.groupId,
      groupName: ch.groupId ? ch.name : null, kind: p.kind || 'TEXT', body: p.body || '',
      encrypted: !!p.encrypted, announce: !!p.announce,
    });
    log(me.id, 'message:send', p);
  });

  socket.on('loc:update', (pos) => log(me.id, 'loc:update', pos));

  socket.on('disconnect', () => {
    for (const tx of [...txs.values()]) if (tx.socket === socket) endTx(tx, 'end');
    log(me.id, 'disconnect');
  });
});

server.listen(Number(process.argv[2]) || 0, '127.0.0.1', () => {
  console.log(`listening ${server.address().port}`);
});
