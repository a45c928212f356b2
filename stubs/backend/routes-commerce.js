// Stand-in server for the app's backend (a plain replacement for tests and local runs):
// handoff codes, billing (never paid), orders, promotion records, inbox, the update manifest
// and the stand-in-only /__stand-in/* paths that tests use to prepare state.
'use strict';
const crypto = require('crypto');
const zlib = require('zlib');

const UUID = /^[0-9a-f]{8}(?:-[0-9a-f]{4}){3}-[0-9a-f]{12}$/;
const HANDOFF = /^[0-9A-HJKMNP-TV-Z]{6,8}$/;
const CROCKFORD = '0123456789ABCDEFGHJKMNPQRSTVWXYZ';
const REPLAY_WINDOW = 12 * 60 * 1000;
const PAGE = 20;
const ADDON = { code: 'cloud_video_addon_5m', available: true, name: '实时视频加购 5 分钟', amount_cents: 1990, grants: { video_prepaid: 300 } };
const TIERS = [
  { redeem_only: true, tier_code: 'T2_COMPANY', name: '家庭陪伴礼遇', msrp_cents: 99900, max_devices: 2,
    grants: { text: 3000, image: 200, voice: 600, video: 30, voice_call: 3600, video_call: 1800 } },
  { redeem_only: true, tier_code: 'T3_LEGACY', name: '全家传承礼遇', msrp_cents: 299900, max_devices: 5,
    grants: { text: 12000, image: 800, voice: 2400, video: 120, voice_call: 14400, video_call: 7200 } },
];
const MANIFEST = 'magua-yunduan-android-release.json';

// A plain grey-scale PNG of a block pattern taken from the text's hash (a placeholder, not a real QR code).
function patternPng(text) {
  const cells = 25, scale = 8, quiet = 4, side = (cells + quiet * 2) * scale;
  const bits = crypto.createHash('sha512').update(text).digest();
  // Three corner squares as on a QR code (true = dark, false = light, null = outside them).
  const finder = (x, y) => {
    for (const [fx, fy] of [[0, 0], [cells - 7, 0], [0, cells - 7]]) {
      const dx = x - fx, dy = y - fy;
      if (dx >= -1 && dx <= 7 && dy >= -1 && dy <= 7) {
        return dx >= 0 && dx < 7 && dy >= 0 && dy < 7 && (dx % 6 === 0 || dy % 6 === 0 || (dx > 1 && dx < 5 && dy > 1 && dy < 5));
      }
    }
    return null;
  };
  const dark = (x, y) => finder(x, y) ?? ((bits[(y * cells + x) % bits.length] >> ((x * 3 + y) % 8)) & 1) === 1;
  const rows = Buffer.alloc(side * (side + 1), 255);
  for (let py = 0; py < side; py++) {
    rows[py * (side + 1)] = 0;
    for (let px = 0; px < side; px++) {
      const x = Math.floor(px / scale) - quiet, y = Math.floor(py / scale) - quiet;
      if (x >= 0 && y >= 0 && x < cells && y < cells && dark(x, y)) rows[py * (side + 1) + 1 + px] = 0;
    }
  }
  const chunk = (type, data) => {
    const head = Buffer.alloc(8);
    head.writeUInt32BE(data.length);
    head.write(type, 4);
    const crc = Buffer.alloc(4);
    crc.writeUInt32BE(zlib.crc32(Buffer.concat([head.subarray(4), data])));
    return Buffer.concat([head, data, crc]);
  };
  const ihdr = Buffer.alloc(13);
  ihdr.writeUInt32BE(side, 0);
  ihdr.writeUInt32BE(side, 4);
  ihdr[8] = 8; // bit depth; colour type 0 (grey), default compression, filter and interlace
  const png = Buffer.concat([Buffer.from('89504e470d0a1a0a', 'hex'), chunk('IHDR', ihdr),
    chunk('IDAT', zlib.deflateSync(rows)), chunk('IEND', Buffer.alloc(0))]);
  return 'data:image/png;base64,' + png.toString('base64');
}

function defaultManifest() {
  return manifestFor({ version_name: '0.6.75', version_code: 93 });
}
function manifestFor(fields) {
  const m = Object.assign({ schema: 1, package_name: 'club.lanlerex.family', size_bytes: 48234496, min_sdk: 26,
    notes: '修复已知问题，提升稳定性。' }, fields);
  if (m.sha256 === undefined) m.sha256 = crypto.createHash('sha256').update(String(m.version_name)).digest('hex');
  if (m.apk_url === undefined) m.apk_url = `https://updates.example/downloads/magua-yunduan-${m.version_name}-update.apk`;
  return m;
}

module.exports = function (core) {
  const { state, route } = core;

  core.onReset(s => {
    s.handoffs = new Map();
    s.orders = [];
    s.bindings = new Map();
    s.manifest = defaultManifest();
  });

  const crockford = n => Array.from(crypto.randomBytes(n), b => CROCKFORD[b % 32]).join('');
  const findUser = id => state.users.get(id) || null;
  // Users a stand-in path names by user_id, username, phone or email; none named = every user.
  const ACCOUNT_KEYS = ['user_id', 'username', 'phone', 'email'];
  function selectUsers(body) {
    const keys = ACCOUNT_KEYS.filter(k => body[k] !== undefined);
    return [...state.users.values()].filter(u => keys.every(k => (k === 'user_id' ? u.id : u[k]) === body[k]));
  }

  // ---- Handoff (§2.2) ----
  route('POST', /^\/api\/handoff\/claim$/, ctx => {
    const { code, request_id: requestId, account_mode: mode } = ctx.body;
    if (!HANDOFF.test(String(code || '')) || !UUID.test(String(requestId || ''))
      || (mode !== 'new' && mode !== 'current')) return ctx.fail(400, '交接请求不完整，请重试。');
    if (ctx.body.terms_accepted !== true) return ctx.fail(400, '请先确认服务协议及 AI 使用说明。');
    if (mode === 'current') {
      if (!ctx.user) return ctx.fail(401, '请先登录');
      if (ctx.req.headers['x-csrf-token'] !== ctx.session.csrf) return ctx.fail(403, '页面已过期，请刷新后重试');
    }
    const handoff = state.handoffs.get(code);
    if (!handoff) return ctx.fail(404, '交接码无效，请核对后重试。');
    let recipient;
    if (handoff.recipient) {
      const replay = handoff.request_id === requestId && handoff.mode === mode
        && Date.now() - handoff.claimed_ms < REPLAY_WINDOW;
      recipient = replay && findUser(handoff.recipient);
      if (!recipient || (mode === 'current' && recipient.id !== ctx.user.id)) {
        return ctx.fail(409, '交接码已被使用。');
      }
    } else {
      const project = state.projects.get(handoff.project_id);
      if (!project) return ctx.fail(409, '交接的人物已不存在，请联系服务人员。');
      recipient = mode === 'current' ? ctx.user
        : core.createUser({ username: `family_${core.hex(4)}`, display_name: '家属' });
      project.owner = recipient.id;
      Object.assign(handoff, { recipient: recipient.id, request_id: requestId, mode, claimed_ms: Date.now() });
    }
    return core.signedIn(ctx, recipient, { project_id: handoff.project_id });
  });

  route('GET', /^\/api\/handoff\/access$/, ctx => ({ eligible: Boolean(ctx.user.delivery_staff) }), 'user');

  // ---- Billing, orders, activation (§2.11) ----
  const orderView = o => ({ order_no: o.order_no, plan_code: o.plan_code, name: o.name, amount_cents: o.amount_cents, status: o.status });

  route('GET', /^\/api\/billing$/, ctx => {
    const u = ctx.user, a = u.allowance;
    const history = ctx.query.get('order_history') === '1';
    const orders = state.orders.filter(o => o.user_id === u.id && (history || o.status === 'pending')).reverse();
    const usage = {};
    for (const kind of ['text', 'image', 'voice', 'video', 'voice_call', 'video_call']) usage[kind] = { available: a[kind] };
    usage.video_call.available += a.video_prepaid;
    const partner = u.channel_mode === 'partner';
    // A partner channel's account has no self top-up and reads its call balances from usage.
    return {
      enabled: true, allow_self_topup: !partner, channel_mode: u.channel_mode || 'direct',
      partner_brand_name: u.partner_brand_name || '', partner_contact: u.partner_contact || '',
      call_remaining: partner ? undefined
        : { voice_seconds: a.voice_call, video_seconds: a.video_call + a.video_prepaid, shared_seconds: 0 },
      usage, tiers: TIERS, plans: [ADDON], orders: orders.map(orderView),
    };
  }, 'user');

  route('POST', /^\/api\/billing\/activate$/, ctx => ctx.fail(400, '激活码无效或已使用，请核对后重试。'), 'csrf');

  route('POST', /^\/api\/billing\/orders$/, ctx => {
    if (ctx.body.plan_code !== ADDON.code) return ctx.fail(400, '该套餐暂不可购买。');
    const order = { order_no: `FO${Date.now()}${core.hex(3)}`, user_id: ctx.user.id, plan_code: ADDON.code,
      name: ADDON.name, amount_cents: ADDON.amount_cents, status: 'pending', created_at: core.now() };
    state.orders.push(order);
    return { order: orderView(order), pay_url: `https://family.example/pay/${order.order_no}` };
  }, 'csrf');

  route('GET', /^\/api\/billing\/orders$/, ctx => {
    const order = state.orders.find(o => o.order_no === ctx.query.get('order_no') && o.user_id === ctx.user.id);
    if (!order) return ctx.fail(404, '订单不存在。');
    return { order: orderView(order), pay_url: `https://family.example/pay/${order.order_no}` };
  }, 'user');

  // ---- Promotion (§2.12) ----
  function report(user) {
    const p = user.promoter, primary = p.level === 1;
    const invited = new Set(p.downline.map(d => d.buyer_code));
    const pp = p.payment_profile;
    const inventory = {};
    for (const c of p.codes) {
      const row = inventory[c.tier_name] || (inventory[c.tier_name] = { tier_name: c.tier_name, unused: 0, total: 0 });
      row.total++;
      if (c.status === 'unused') row.unused++;
    }
    return {
      promoter: { name: p.name, enabled: p.enabled, user_id: user.central_user_id },
      rules: { level: p.level, direct_cents: 3000, team_parent_cents: primary ? 500 : 0 },
      invite: { url: p.invite_url, qr_png: p.qr_png },
      summary: { referral_count: p.customers.length, activated_plans_count: 0, downline_count: p.downline.length,
        pending_cents: 0, settled_cents: 0, processing_cents: 0 },
      payment_profile: { revision: pp.revision, status: pp.status, method: pp.method,
        account_masked: pp.account ? `${'*'.repeat(Math.max(0, pp.account.length - 4))}${pp.account.slice(-4)}` : '',
        account_name: pp.account_name, bank_name: pp.bank_name, display_name: pp.display_name, review_note: pp.review_note },
      codes: { inventory: Object.values(inventory), items: p.codes.map(c => Object.assign({}, c)) },
      customers: p.customers.map(c => ({ name: c.name, buyer_code: c.buyer_code, activated_tiers: [], bound_at: c.bound_at,
        video_addon_count: 0, my_commission_cents: 0 })),
      downline: p.downline.map(d => ({ name: d.name, buyer_code: d.buyer_code, status: d.status, referral_count: 0,
        activated_plans_count: 0, video_addon_orders: 0, team_commission_cents: 0 })),
      team: { can_invite: primary, downline: p.downline.map(d => ({ buyer_code: d.buyer_code, status: d.status })),
        inviteable_customers: primary ? p.customers.filter(c => !invited.has(c.buyer_code)).map(c => ({ buyer_code: c.buyer_code })) : [] },
      orders: [], batches: [],
    };
  }
  const notPromoter = ctx => ctx.fail(403, '当前账号尚未开通云端推广权限。');

  route('GET', /^\/api\/promotion\/report$/, ctx => {
    const p = ctx.user.promoter;
    if (ctx.query.get('access') === '1') return { eligible: Boolean(p && p.enabled) };
    return p ? report(ctx.user) : notPromoter(ctx);
  }, 'user');

  route('POST', /^\/api\/promotion\/payment-profile$/, ctx => {
    const p = ctx.user.promoter;
    if (!p) return notPromoter(ctx);
    const pp = p.payment_profile, b = ctx.body;
    if (b.revision !== pp.revision) return ctx.fail(409, '收款资料已更新，请刷新后重试。');
    if (!['bank_card', 'wechat', 'alipay'].includes(b.method)) return ctx.fail(400, '请选择收款方式。');
    const next = { display_name: String(b.display_name || '').trim(), method: b.method,
      account_name: String(b.account_name || '').trim(), bank_name: b.method === 'bank_card' ? String(b.bank_name || '').trim() : '',
      account: b.account === undefined ? pp.account : String(b.account).trim() };
    if (!next.account_name || !next.account || (b.method === 'bank_card' && !next.bank_name)) {
      return ctx.fail(400, '请填写收款人姓名和此收款方式所需的账号资料。');
    }
    if (Object.keys(next).some(k => next[k] !== pp[k])) {
      Object.assign(pp, next, { revision: pp.revision + 1, status: 'pending', review_note: '' });
    }
    return { payment_profile: report(ctx.user).payment_profile };
  }, 'csrf');

  route('POST', /^\/api\/promotion\/team\/invite$/, ctx => {
    const p = ctx.user.promoter;
    if (!p) return notPromoter(ctx);
    const buyer = report(ctx.user).team.inviteable_customers.find(c => c.buyer_code === ctx.body.buyer_code);
    if (!buyer) return ctx.fail(400, '该客户暂不能邀请。');
    const customer = p.customers.find(c => c.buyer_code === buyer.buyer_code);
    p.downline.push({ buyer_code: buyer.buyer_code, name: customer.name, status: 'pending' });
    return {};
  }, 'csrf');

  route('POST', /^\/api\/promotion\/codes\/note$/, ctx => {
    const p = ctx.user.promoter;
    if (!p) return notPromoter(ctx);
    const note = String(ctx.body.note === undefined ? '' : ctx.body.note);
    if ([...note].length > 60) return ctx.fail(400, '备注最多 60 个字。');
    const item = p.codes.find(c => c.code === ctx.body.code);
    if (!item) return ctx.fail(404, '激活码不存在。');
    item.agent_note = note;
    return {};
  }, 'csrf');

  route('POST', /^\/api\/promotion\/bind$/, ctx => {
    const owner = [...state.users.values()].find(u => u.promoter && u.promoter.slug === ctx.body.code);
    if (!owner) return { status: 'invalid' };
    if (owner.id === ctx.user.id) return { status: 'ineligible' };
    if (!owner.promoter.enabled) return { status: 'expired' };
    if (state.bindings.has(ctx.user.id)) return { status: 'already_bound' };
    state.bindings.set(ctx.user.id, owner.id);
    owner.promoter.customers.push({ user_id: ctx.user.id, name: ctx.user.display_name,
      buyer_code: `B${crockford(7)}`, bound_at: core.now() });
    return { status: 'bound' };
  }, 'csrf');

  // ---- Inbox (§2.13) ----
  const visible = user => state.inbox.filter(r => r.user_id === user.id && r.delivered
    && (r.kind !== 'activity' || user.activities_enabled)).reverse();
  const unread = user => visible(user).filter(r => !r.read).length;
  function deliver(user) {
    for (const r of state.inbox) {
      if (r.user_id !== user.id || r.delivered || (r.kind === 'activity' && !user.activities_enabled)) continue;
      r.delivered = true;
      r.published_at = core.now();
    }
  }
  function page(user, offset) {
    const rows = visible(user);
    return {
      rows: rows.slice(offset, offset + PAGE).map(r => ({ id: r.id, title: r.title, body: r.body, kind: r.kind,
        published_at: r.published_at, read: r.read })),
      more: offset + PAGE < rows.length, unread_count: unread(user), activities_enabled: user.activities_enabled,
    };
  }

  route('POST', /^\/api\/inbox\/sync$/, ctx => { deliver(ctx.user); return page(ctx.user, 0); }, 'csrf');
  route('GET', /^\/api\/inbox$/, ctx => page(ctx.user, Math.max(0, parseInt(ctx.query.get('offset'), 10) || 0)), 'user');
  route('POST', /^\/api\/inbox\/preferences$/, ctx => {
    if (typeof ctx.body.activities_enabled !== 'boolean') return ctx.fail(400, '设置内容不正确。');
    ctx.user.activities_enabled = ctx.body.activities_enabled;
    deliver(ctx.user);
    return { activities_enabled: ctx.user.activities_enabled, unread_count: unread(ctx.user) };
  }, 'csrf');
  route('POST', /^\/api\/inbox\/([0-9a-f-]{36})\/read$/, ctx => {
    const row = visible(ctx.user).find(r => r.id === ctx.m[1]);
    if (!row) return ctx.fail(404, '消息不存在。');
    row.read = true;
    return { read: true, unread_count: unread(ctx.user) };
  }, 'csrf');

  // ---- Update manifest (§2.14) ----
  route('GET', new RegExp(`^/downloads/${MANIFEST.replace(/\./g, '\\.')}$`), () => state.manifest, 'public', 'updates.example');

  // ---- Stand-in-only paths (§5) ----
  route('GET', /^\/__stand-in\/outbox$/, ctx => {
    const to = ctx.query.get('to');
    return { messages: state.outbox.filter(m => to === null || m.to === to)
      .map(m => ({ channel: m.channel, to: m.to, purpose: m.purpose, code: m.code, sent_at: m.sent_at })) };
  });

  route('POST', /^\/__stand-in\/reset$/, () => { core.reset(); return {}; });

  route('POST', /^\/__stand-in\/handoff-codes$/, ctx => {
    const name = String(ctx.body.name || '奶奶');
    const profile = Object.assign({ relationship: name }, ctx.body.profile);
    const project = core.createProject(null, name, profile);
    let code;
    do code = crockford(8); while (state.handoffs.has(code));
    state.handoffs.set(code, { code, project_id: project.id, recipient: null });
    return { code, project_id: project.id };
  });

  route('POST', /^\/__stand-in\/promoters$/, ctx => {
    const b = ctx.body, users = selectUsers(b);
    if (users.length !== 1) return ctx.fail(404, '未找到对应的用户。');
    const user = users[0];
    if (b.delivery_staff !== undefined) user.delivery_staff = Boolean(b.delivery_staff);
    if (b.promoter === false) user.promoter = null;
    else if (!user.promoter) {
      const slug = crypto.randomBytes(12).toString('base64url');
      const invite = `https://invite.example/p/${slug}`;
      user.promoter = { name: b.name || user.display_name, enabled: true, level: 1, slug, invite_url: invite,
        qr_png: patternPng(invite), customers: [], downline: [],
        codes: Array.from({ length: 3 }, (_, i) => ({ code: `FA${crockford(10)}`, status: 'unused',
          tier_name: TIERS[i % 2].name, redeemed_at: null, agent_note: '' })),
        payment_profile: { revision: 0, status: '', method: '', account: '', account_name: '', bank_name: '',
          display_name: '', review_note: '' } };
    }
    if (user.promoter) {
      if (b.level !== undefined) user.promoter.level = b.level === 1 ? 1 : 2;
      if (b.enabled !== undefined) user.promoter.enabled = Boolean(b.enabled);
      if (b.name !== undefined) user.promoter.name = String(b.name);
    }
    const p = user.promoter;
    return { user_id: user.id, central_user_id: user.central_user_id, delivery_staff: user.delivery_staff,
      promoter: p && { name: p.name, enabled: p.enabled, level: p.level, bind_code: p.slug, invite_url: p.invite_url,
        codes: p.codes.map(c => c.code) } };
  });

  route('POST', /^\/__stand-in\/inbox$/, ctx => {
    const { kind = 'system', title, body } = ctx.body;
    if (!title || !body) return ctx.fail(400, '需要 title 和 body。');
    return { ids: selectUsers(ctx.body).map(u => core.notify(u.id, { kind, title, body }).id) };
  });

  // The one account a stand-in path names; a path that names none, or several, changes nothing.
  function namedUser(ctx) {
    const users = selectUsers(ctx.body);
    return ACCOUNT_KEYS.some(k => ctx.body[k] !== undefined) && users.length === 1
      ? users[0] : ctx.fail(400, '需要指明一个账号。');
  }

  // Only ever lowers a balance, as using it up would: nothing here can grant or sell one.
  route('POST', /^\/__stand-in\/allowance$/, ctx => {
    const u = namedUser(ctx);
    if (!u) return;
    for (const kind of Object.keys(u.allowance)) {
      if (Number.isInteger(ctx.body[kind]) && ctx.body[kind] >= 0) u.allowance[kind] = Math.min(u.allowance[kind], ctx.body[kind]);
    }
    return { user_id: u.id, allowance: u.allowance };
  });

  // A partner channel's onboarding of an account: its brand and contact; it sells through them, so
  // self top-up is off.
  route('POST', /^\/__stand-in\/partner$/, ctx => {
    const u = namedUser(ctx);
    if (!u) return;
    const { brand_name: brand, contact } = ctx.body;
    if (typeof brand !== 'string' || !brand || typeof contact !== 'string' || !contact) return ctx.fail(400, '需要 brand_name 和 contact。');
    Object.assign(u, { channel_mode: 'partner', partner_brand_name: brand, partner_contact: contact });
    return { user: core.publicUser(u) };
  });

  // An unpaid order's expiry: a pending order is closed, never paid.
  route('POST', /^\/__stand-in\/close-order$/, ctx => {
    const order = state.orders.find(o => o.order_no === ctx.body.order_no && o.status === 'pending');
    if (!order) return ctx.fail(404, '订单不存在。');
    order.status = 'closed';
    return { order: orderView(order) };
  });

  route('POST', /^\/__stand-in\/update$/, ctx => {
    const fields = Object.assign({}, state.manifest, ctx.body);
    if (ctx.body.version_name !== undefined && ctx.body.apk_url === undefined) delete fields.apk_url;
    delete fields.reset;
    state.manifest = ctx.body.reset ? defaultManifest() : manifestFor(fields);
    return { manifest: state.manifest };
  });
};
