// Stand-in for the Velrotra backend (REST + Socket.IO at /socket.io), which can't be had here:
// a small working replacement for runs and tests. Accounts, prices, limits and the exchange rate
// come from data.json (kept in memory while it runs); stores are scraped for real through their
// WooCommerce Store API. Google sign-in and billing are plain stand-ins: /auth/google reads the
// credential as an unverified JWT, and a checkout stays unpaid until POST /stub/pay?ref= (a test's
// own call) marks it paid. Listens on 127.0.0.1:$VELROTRA_STUB_PORT (0, the default, picks a free
// port) and prints "PORT <n>" once ready.
const http = require('http');
const crypto = require('crypto');
const fs = require('fs');
const path = require('path');
const { Server } = require('socket.io');
const ExcelJS = require('exceljs');

const data = JSON.parse(fs.readFileSync(path.join(__dirname, 'data.json'), 'utf8'));
const sessions = new Map(); // token -> user
const jobs = new Map(); // job id -> { socketId, last: the terminal [event, payload] once ended }
const checkouts = new Map(); // ref -> { user, kind, status }
const exportsByName = new Map(); // file name -> { format, products }

class StoreError extends Error {
  constructor(code, message) { super(message); this.code = code; }
}

function send(res, status, body, headers = { 'content-type': 'application/json' }) {
  res.writeHead(status, headers);
  res.end(typeof body === 'string' || Buffer.isBuffer(body) ? body : JSON.stringify(body));
}
const fail = (res, status, error) => send(res, status, { error });

function readJson(req) {
  return new Promise((resolve) => {
    let text = '';
    req.on('data', (chunk) => (text += chunk));
    req.on('end', () => { try { resolve(JSON.parse(text || '{}')); } catch { resolve({}); } });
  });
}

const isHttpUrl = (u) => { try { return ['http:', 'https:'].includes(new URL(u).protocol); } catch { return false; } };
const codePoint = (e, m) => { const n = e[1].toLowerCase() === 'x' ? parseInt(e.slice(2), 16) : Number(e.slice(1));
  return n <= 0x10ffff ? String.fromCodePoint(n) : m; }; // past Unicode's range it stays as written
const decode = (s) => String(s ?? '').replace(/&(#x[0-9a-f]+|#\d+|amp|lt|gt|quot|apos);/gi, (m, e) =>
  e[0] === '#' ? codePoint(e, m) : { amp: '&', lt: '<', gt: '>', quot: '"', apos: "'" }[e.toLowerCase()]);

function publicUser(u) {
  return { email: u.email, plan: u.plan, avatar: u.avatar ?? null, name: u.name ?? null,
    premiumExpiresAt: u.premiumExpiresAt ?? null, isSubscriber: !!u.isSubscriber };
}
function session(user) {
  const token = crypto.randomBytes(24).toString('hex');
  sessions.set(token, user);
  return { token, user: publicUser(user) };
}

// ---------- accounts ----------

async function login(req, res) {
  const { email, password } = await readJson(req);
  const user = data.users.find((u) => u.email === String(email ?? '').trim().toLowerCase());
  if (!user || user.password !== password) return fail(res, 401, 'Wrong email or password');
  send(res, 200, session(user));
}

async function googleLogin(req, res) {
  const parts = String((await readJson(req)).credential ?? '').split('.');
  let claims = null;
  try { claims = parts.length === 3 ? JSON.parse(Buffer.from(parts[1], 'base64url').toString('utf8')) : null; } catch { }
  if (!claims?.email) return fail(res, 400, 'Invalid Google credential');
  let user = data.users.find((u) => u.email === claims.email.toLowerCase());
  if (!user) {
    user = { email: claims.email.toLowerCase(), name: claims.name ?? null, plan: 'free', premiumExpiresAt: null, isSubscriber: false };
    data.users.push(user);
  }
  if (claims.picture) user.avatar = claims.picture;
  send(res, 200, session(user));
}

function me(req, res, query, user) {
  if (!user) return fail(res, 401, 'Not signed in');
  send(res, 200, { user: publicUser(user) });
}

function accountPage(req, res) {
  const token = /(?:^|;\s*)token=([^;]+)/.exec(req.headers.cookie ?? '')?.[1];
  const user = token && sessions.get(token);
  const esc = (s) => String(s).replace(/[&<>"]/g, (c) => `&#${c.charCodeAt(0)};`);
  const body = user ? `<h1>Your Velrotra account</h1><p>Signed in as ${esc(user.email)}</p><p>Plan: ${esc(user.plan)}</p>`
    : '<h1>Not signed in</h1>';
  send(res, user ? 200 : 401, `<!doctype html><html><body>${body}</body></html>`, { 'content-type': 'text/html; charset=utf-8' });
}

// ---------- billing stand-in ----------

async function createCheckout(req, res, query, user) {
  if (!user) return fail(res, 401, 'Not signed in');
  const { kind } = await readJson(req);
  const method = data.payMethods[kind];
  if (!method) return fail(res, 400, 'Unknown checkout kind');
  const ref = crypto.randomBytes(8).toString('hex');
  checkouts.set(ref, { user, kind, status: 'pending' });
  const zar = (Number(method.amount) * data.usdToZar).toFixed(2);
  const formHtml = `<!doctype html><html><body><h1>Velrotra ${kind}</h1><p>Amount due: R${zar}</p>` +
    `<a href="/payment-success?ref=${ref}">Pay</a> <a href="/payment-cancel?ref=${ref}">Cancel</a></body></html>`;
  send(res, 200, { formHtml, ref });
}

function verifyCheckout(req, res, query, user) {
  if (!user) return fail(res, 401, 'Not signed in');
  const checkout = checkouts.get(query.get('ref'));
  if (!checkout || checkout.user !== user) return fail(res, 404, 'Unknown checkout');
  send(res, 200, { status: checkout.status });
}

// Stub-only: what the payment provider's notification would do.
function markPaid(req, res, query) {
  const checkout = checkouts.get(query.get('ref'));
  if (!checkout) return fail(res, 404, 'Unknown checkout');
  const user = checkout.user;
  if (checkout.kind === 'subscription') Object.assign(user, { plan: 'premium', isSubscriber: true });
  if (checkout.kind === 'agency') user.plan = 'agency';
  if (checkout.kind === 'pass') {
    const until = new Date(Date.now() + data.payMethods.pass.days * 86400000);
    Object.assign(user, { plan: 'premium', premiumExpiresAt: until.toISOString().slice(0, 19).replace('T', ' ') });
  }
  checkout.status = 'paid';
  send(res, 200, { status: 'paid' });
}

// ---------- stores ----------

async function storeGet(storeUrl, apiPath) {
  const url = storeUrl.trim().replace(/\/+$/, '') + '/wp-json/wc/store/v1/' + apiPath;
  let res;
  try {
    res = await fetch(url, { signal: AbortSignal.timeout(20000), headers: { accept: 'application/json' } });
  } catch (e) {
    if (e.name === 'TimeoutError') throw new StoreError('timeout', 'The store took too long to respond.');
    throw new StoreError('connection_failed', `Could not connect to ${new URL(storeUrl).host}.`);
  }
  if (res.status === 401 || res.status === 403) throw new StoreError('access_denied', `The store refused the request (HTTP ${res.status}).`);
  if (res.status === 429) throw new StoreError('rate_limited', 'The store is limiting requests. Try again later.');
  if (res.status >= 500) throw new StoreError('store_server_error', `The store answered HTTP ${res.status}.`);
  const body = res.ok ? await res.json().catch(() => null) : null;
  if (!Array.isArray(body)) throw new StoreError('no_store_api', 'This store has no public WooCommerce Store API.');
  return { body, total: res.headers.has('x-wp-total') ? Number(res.headers.get('x-wp-total')) : null };
}

async function categories(req, res, query) {
  const url = query.get('url');
  if (!isHttpUrl(url)) return fail(res, 400, 'Enter a valid store URL');
  try {
    const { body } = await storeGet(url, 'products/categories?per_page=100');
    const list = body.map((c) => ({ id: c.id, name: decode(c.name), count: c.count ?? null }));
    send(res, 200, { categories: list, storeType: 'woocommerce' });
  } catch (e) {
    if (e.code === 'no_store_api') return send(res, 200, { categories: [], storeType: null });
    fail(res, 502, e.message);
  }
}

async function startScrape(req, res, query, user) {
  const body = await readJson(req);
  if (!isHttpUrl(body.url)) return fail(res, 400, 'Enter a valid store URL');
  if (!body.socketId) return fail(res, 400, 'Missing socket id');
  const known = body.existingJobId && jobs.get(body.existingJobId);
  if (known) {
    // The app re-sends its job after a reconnect: the job goes on, its events to the new socket.
    known.socketId = body.socketId;
    if (known.last) io.to(known.socketId).emit(...known.last);
    return send(res, 200, { jobId: body.existingJobId });
  }
  const id = body.existingJobId || crypto.randomUUID();
  const job = { socketId: body.socketId, last: null };
  jobs.set(id, job);
  send(res, 200, { jobId: id });
  const plan = user ? user.plan : 'guest';
  scrape(id, job, body, data.limits[plan] ?? data.limits.free, plan);
}

async function scrape(id, job, request, limit, plan) {
  const emit = (...event) => io.to(job.socketId).emit(...event);
  const end = (...event) => { job.last = event; emit(...event); };
  try {
    emit('status', { message: 'Fetching products…' });
    const perPage = Math.min(data.pageSize, limit);
    const category = request.categoryId ? `&category=${encodeURIComponent(request.categoryId)}` : '';
    const products = [];
    let total = null;
    for (let page = 1; ; page++) {
      const { body, total: found } = await storeGet(request.url, `products?per_page=${perPage}&page=${page}${category}`);
      if (page === 1) {
        if (!body.length) throw new StoreError('no_products', 'The store returned no products.');
        total = found;
        emit('storeType', { type: 'woocommerce', currency: body[0].prices?.currency_code ?? null });
        if (total != null) emit(request.categoryId ? 'categoryCount' : 'totalCount', { count: total });
      }
      const items = body.slice(0, limit - products.length);
      products.push(...items);
      emit('progress', { current: products.length, total: Math.min(total ?? products.length, limit),
        siteTotal: total, items, message: `Fetched page ${page}` });
      if (body.length < perPage || products.length >= limit || (total != null && products.length >= total)) break;
    }
    const siteTotal = Math.max(total ?? 0, products.length);
    const partial = products.length < siteTotal;
    const ext = request.format === 'excel' ? 'xlsx' : 'csv';
    exportsByName.set(`${id}.${ext}`, { format: request.format, products });
    end('finished', { count: products.length, totalCount: siteTotal, downloadUrl: `/api/download/${id}.${ext}`, partial,
      partialReason: partial ? `The ${plan} limit of ${limit} products was reached` : null });
  } catch (e) {
    end('error', { message: e.message, code: e.code ?? 'scrape_failed' });
  }
}

// ---------- exports ----------

const money = (p, key) => {
  const raw = p.prices?.[key];
  const minor = p.prices?.currency_minor_unit ?? 2;
  return raw === undefined || raw === null || raw === '' || isNaN(Number(raw)) ? (raw ?? '') : (Number(raw) / 10 ** minor).toFixed(minor);
};
const onSale = (p) => money(p, 'sale_price') !== money(p, 'regular_price');
const names = (list) => (list ?? []).map((c) => decode(c.name)).join(', ');
const images = (p) => (p.images ?? []).map((i) => i.src).join(', ');

const layouts = {
  woocommerce: [['ID', 'Type', 'SKU', 'Name', 'Published', 'Regular price', 'Sale price', 'Categories', 'Images'],
    (p) => [p.id, 'simple', p.sku, decode(p.name), 1, money(p, 'regular_price'), onSale(p) ? money(p, 'sale_price') : '', names(p.categories), images(p)]],
  shopify: [['Handle', 'Title', 'Variant SKU', 'Variant Price', 'Variant Compare At Price', 'Tags', 'Image Src', 'Published'],
    (p) => [p.slug || decode(p.name).toLowerCase().replace(/[^a-z0-9]+/g, '-'), decode(p.name), p.sku, money(p, 'price'),
      onSale(p) ? money(p, 'regular_price') : '', names(p.categories), p.images?.[0]?.src ?? '', 'TRUE']],
  excel: [['ID', 'Name', 'SKU', 'Price', 'Regular price', 'Sale price', 'Currency', 'Categories', 'Images'],
    (p) => [p.id, decode(p.name), p.sku, money(p, 'price'), money(p, 'regular_price'), money(p, 'sale_price'),
      p.prices?.currency_code ?? '', names(p.categories), images(p)]],
};

async function download(req, res, name) {
  const file = exportsByName.get(name);
  if (!file) return fail(res, 404, 'Export not found');
  const [headings, row] = layouts[file.format] ?? layouts.woocommerce;
  const disposition = `attachment; filename="${name}"`;
  if (file.format === 'excel') {
    const book = new ExcelJS.Workbook();
    const sheet = book.addWorksheet('Products');
    sheet.addRow(headings);
    file.products.forEach((p) => sheet.addRow(row(p)));
    const type = 'application/vnd.openxmlformats-officedocument.spreadsheetml.sheet';
    return send(res, 200, Buffer.from(await book.xlsx.writeBuffer()), { 'content-type': type, 'content-disposition': disposition });
  }
  const cell = (v) => (/[",\n]/.test(String(v ?? '')) ? `"${String(v).replace(/"/g, '""')}"` : String(v ?? ''));
  const csv = [headings, ...file.products.map(row)].map((r) => r.map(cell).join(',')).join('\n') + '\n';
  send(res, 200, csv, { 'content-type': 'text/csv; charset=utf-8', 'content-disposition': disposition });
}

// ---------- server ----------

const routes = {
  'POST /api/login': login,
  'POST /auth/google': googleLogin,
  'GET /api/me': me,
  'GET /api/categories': categories,
  'POST /api/scrape': (req, res, query, user) => (user ? startScrape(req, res, query, user) : fail(res, 401, 'Your session has expired. Sign in again.')),
  'POST /api/scrape-guest': (req, res, query) => startScrape(req, res, query, null),
  'GET /api/pay-methods': (req, res) => send(res, 200, data.payMethods),
  'GET /api/exchange-rate': (req, res) => send(res, 200, { rate: data.usdToZar }),
  'POST /api/create-checkout': createCheckout,
  'GET /api/verify-checkout': verifyCheckout,
  'POST /stub/pay': markPaid,
  'GET /account': accountPage,
};

const server = http.createServer(async (req, res) => {
  const url = new URL(req.url, 'http://stub');
  const user = sessions.get(/^Bearer (.+)$/.exec(req.headers.authorization ?? '')?.[1]);
  try {
    if (req.method === 'GET' && url.pathname.startsWith('/api/download/')) return await download(req, res, url.pathname.slice(14));
    const route = routes[`${req.method} ${url.pathname}`];
    if (!route) return fail(res, 404, 'Not found');
    await route(req, res, url.searchParams, user);
  } catch (e) {
    fail(res, 500, e.message);
  }
});
const io = new Server(server, { path: '/socket.io' });
server.listen(Number(process.env.VELROTRA_STUB_PORT ?? 0), '127.0.0.1', () => console.log(`PORT ${server.address().port}`));
