// Part of the stand-in server for the app's backend (a plain replacement for tests and local runs):
// persons (projects), assets and the chunked upload, portrait preview, photo restoration, voice
// sample/profile/selection, video analysis and memories. Generated results come from the input:
// images are copies of the source photo, tones last as long as asked, analyses state size/length.
'use strict';
const crypto = require('crypto');

const ID = '[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}';
const MIB = 1024 * 1024;
const CHUNK = MIB;
const PROFILE_KEYS = ['life_setting', 'occupation', 'examples', 'address_style', 'tone_situations',
  'avoid_examples', 'relationship', 'life_status', 'biography', 'habits', 'dialect', 'target_age',
  'signature', 'intro', 'avatar_photo_id'];
const MIMES = {
  photo: ['image/jpeg', 'image/png', 'image/webp'],
  audio: ['audio/wav', 'audio/mpeg', 'audio/mp4'],
  video: ['video/mp4', 'video/quicktime', 'video/webm'],
};
const VOICES = [
  { fish_id: 'warm-elder-f', label: '温和的奶奶声', dialect_note: '普通话，语速偏慢' },
  { fish_id: 'steady-elder-m', label: '沉稳的爷爷声', dialect_note: '普通话' },
  { fish_id: 'kind-middle-f', label: '亲切的中年女声', dialect_note: '普通话' },
  { fish_id: 'sichuan-elder-m', label: '四川话长辈男声', dialect_note: '四川话，需提交申请后制作', usable: false },
  { fish_id: 'cantonese-f', label: '粤语女声（仅供试听）', dialect_note: '粤语', preview_only: true },
];

module.exports = function (core) {
  const { state } = core;
  const base = p => '/api/studio/projects/' + p.id;
  const sha256 = data => crypto.createHash('sha256').update(data).digest('hex');
  const tone = seed => 160 + crypto.createHash('sha256').update(String(seed)).digest()[0] * 2;
  const find = (p, id) => (id && p.assets.find(a => a.id === id)) || null;
  const usablePhoto = a => !!a && a.kind === 'photo' && a.status === 'ready' && a.review !== 'replace';
  const ownerOf = p => state.users.get(p.owner);
  const has = (p, ...kinds) => !!ownerOf(p) && kinds.some(k => (ownerOf(p).allowance[k] || 0) > 0);
  const bump = p => { p.revision += 1; };
  const text = v => (typeof v === 'string' ? v.trim() : '');

  function createProject(owner, name, profile) {
    const p = {
      id: core.uuid(), owner, name, status: 'draft', authorized: true, revision: 1,
      profile: Object.fromEntries(PROFILE_KEYS.map(k => [k, ''])), tuning: { reference_photo_id: '' },
      original_confirmed: false, client_project_id: null, assets: [], voice_profile: null,
      voice_selection: { confirmed: null, requested: null, tickets: {} },
      memory_revision: 0, memories: [], portraits: [], portrait_made: false, restorations: [],
      created_at: core.now(),
    };
    for (const k of PROFILE_KEYS) if (profile && typeof profile[k] === 'string') p.profile[k] = profile[k].trim();
    state.projects.set(p.id, p);
    return p;
  }

  // Jobs finish by time: checked whenever the project is read.
  function settle(p) {
    const t = Date.now();
    if (p.voice_profile && p.voice_profile.status === 'processing' && t >= p.voice_profile.ready_at) {
      p.voice_profile.status = 'ready';
    }
    for (const j of p.portraits) {
      if (j.status !== 'processing' || t < j.ready_at) continue;
      if (!j.paid || (ownerOf(p) && core.use(ownerOf(p), 'image', 1))) { j.status = 'ready'; p.portrait_made = true; }
      else { j.status = 'failed'; j.error = '图片额度不足，这次没有扣额度。'; }
    }
    for (const j of p.restorations) if (j.status === 'processing' && t >= j.ready_at) j.status = 'ready';
  }

  const assetView = a => ({ id: a.id, kind: a.kind, name: a.name, size: a.size, mime: a.mime,
    status: a.status, review: a.review, fingerprint: a.fingerprint, generated_portrait: a.generated_portrait });

  function avatarUrl(p) {
    const a = find(p, p.profile.avatar_photo_id) || find(p, p.tuning.reference_photo_id);
    return a && a.status === 'ready' ? `${base(p)}/assets/${a.id}/content` : null;
  }

  function projectView(p) {
    return { id: p.id, name: p.name, status: p.status, authorized: p.authorized, is_owner: true,
      revision: p.revision, avatar_url: avatarUrl(p), profile: { ...p.profile }, tuning: { ...p.tuning } };
  }

  function options(p) {
    const list = [];
    if (p.voice_profile && p.voice_profile.status === 'ready') {
      list.push({ id: 'clone', label: '复刻的本人声音', usable: true, preview_only: false, manual: false });
    }
    for (const v of VOICES) {
      list.push({ id: 'fish:' + v.fish_id, label: v.label, usable: v.usable !== false,
        preview_only: !!v.preview_only, manual: false, dialect_note: v.dialect_note, fish_id: v.fish_id });
    }
    return list;
  }

  function voiceSelection(p) {
    const { confirmed: c, requested: r } = p.voice_selection;
    return {
      available: true, reason: null,
      needs_reconfirmation: !!c && c.dialect !== p.profile.dialect,
      confirmed: c && { id: c.id, label: c.label, dialect_label: p.profile.dialect || '普通话' },
      requested: r && { id: r.id, fish_id: r.fish_id, label: r.label, state: r.state, message: r.message },
      options: options(p),
    };
  }

  function projectDetail(p) {
    settle(p);
    const ref = find(p, p.tuning.reference_photo_id);
    const voice = !!p.voice_selection.confirmed;
    return {
      project: projectView(p),
      assets: p.assets.map(assetView),
      voice_profile: p.voice_profile && { status: p.voice_profile.status, asset_id: p.voice_profile.asset_id },
      voice_selection: voiceSelection(p),
      voice_reply_available: voice,
      trial_media: {
        requires_confirmed_portrait: true,
        reference_ready: usablePhoto(ref) && (ref.generated_portrait || p.original_confirmed),
        original_confirmed: p.original_confirmed, voice_video: false,
        image_provider: 'qwen', frame_provider: 'qwen',
      },
      trial_photo_available: true,
      trial_history_revision: p.memory_revision,
      video_call: usablePhoto(ref) && has(p, 'video_call', 'video_prepaid'),
      audio_only_available: voice && has(p, 'voice_call'),
    };
  }
  core.projectDetail = projectDetail;
  core.createProject = createProject;

  // Routes under one owned project: tail is the regex after the project path; rev = revision check.
  function on(method, tail, auth, rev, fn) {
    core.route(method, new RegExp(`^/api/studio/projects/(${ID})${tail}$`), ctx => {
      const p = core.ownedProject(ctx, ctx.m[1]);
      if (!p || (rev && !core.checkRevision(ctx, p))) return;
      settle(p);
      return fn(ctx, p, ctx.m[2]);
    }, auth);
  }

  // Length in seconds of a WAV or MP4/MOV clip (mvhd box), or null when it can't be read.
  function clipSeconds(a) {
    const b = a.data;
    try {
      if (a.mime === 'audio/wav') {
        let rate = 0;
        for (let i = 12; i + 8 <= b.length; i += 8 + b.readUInt32LE(i + 4) + (b.readUInt32LE(i + 4) & 1)) {
          const id = b.toString('latin1', i, i + 4);
          if (id === 'fmt ') rate = b.readUInt32LE(i + 16);
          if (id === 'data') return rate ? b.readUInt32LE(i + 4) / rate : null;
        }
        return null;
      }
      const walk = (start, end) => {
        for (let i = start; i + 8 <= end;) {
          let size = b.readUInt32BE(i);
          let head = 8;
          const type = b.toString('latin1', i + 4, i + 8);
          if (size === 1) { size = Number(b.readBigUInt64BE(i + 8)); head = 16; } else if (size === 0) size = end - i;
          if (size < head || i + size > end) return null;
          if (type === 'moov') return walk(i + head, i + size);
          if (type === 'mvhd') {
            const v1 = b[i + head] === 1;
            const at = i + head + (v1 ? 20 : 12);
            const scale = b.readUInt32BE(at);
            const length = v1 ? Number(b.readBigUInt64BE(at + 4)) : b.readUInt32BE(at + 4);
            return scale ? length / scale : null;
          }
          i += size;
        }
        return null;
      };
      return /mp4|quicktime/.test(a.mime) ? walk(0, b.length) : null;
    } catch (e) {
      return null;
    }
  }

  const sizeText = n => (n >= MIB ? (n / MIB).toFixed(1) + ' MB' : Math.max(1, Math.round(n / 1024)) + ' KB');

  // ---- projects ----
  core.route('GET', /^\/api\/studio\/projects$/, ctx => ({
    projects: [...state.projects.values()].filter(p => p.owner === ctx.user.id).reverse()
      .map(p => { settle(p); return projectView(p); }),
  }), 'user');

  core.route('POST', /^\/api\/studio\/projects$/, ctx => {
    const b = ctx.body;
    const name = text(b.name);
    if (!name || name.length > 80) return ctx.fail(400, '请输入人物称呼（80 字以内）。');
    if (b.authorized !== true) return ctx.fail(400, '请先确认已取得使用这些资料的授权。');
    const key = typeof b.client_project_id === 'string' && b.client_project_id ? b.client_project_id : null;
    const same = key && [...state.projects.values()].find(p => p.owner === ctx.user.id && p.client_project_id === key);
    if (same) return { id: same.id };
    const p = createProject(ctx.user.id, name, b.profile);
    p.client_project_id = key;
    return { id: p.id };
  }, 'csrf');

  on('GET', '', 'user', false, (ctx, p) => projectDetail(p));

  on('PATCH', '', 'csrf', true, (ctx, p) => {
    const b = ctx.body;
    const profile = b.profile && typeof b.profile === 'object' ? b.profile : {};
    const tuning = b.tuning && typeof b.tuning === 'object' ? b.tuning : {};
    let changed = false;
    if (b.name !== undefined) {
      const name = text(b.name);
      if (!name || name.length > 80) return ctx.fail(400, '请输入人物称呼（80 字以内）。');
      changed = changed || name !== p.name;
    }
    for (const k of Object.keys(profile)) {
      if (!PROFILE_KEYS.includes(k)) continue;
      if (typeof profile[k] !== 'string') return ctx.fail(400, '人物资料格式不正确。');
      if (k === 'life_status' && !['', 'living', 'deceased'].includes(profile[k])) return ctx.fail(400, '人物资料格式不正确。');
      if (k === 'avatar_photo_id' && profile[k] && !usablePhoto(find(p, profile[k]))) return ctx.fail(400, '请选择已上传完成的照片。');
    }
    const ref = tuning.reference_photo_id;
    if (ref !== undefined && ref !== '' && !usablePhoto(find(p, ref))) return ctx.fail(400, '请选择已上传完成的照片。');
    if (b.name !== undefined) p.name = text(b.name);
    for (const k of Object.keys(profile)) {
      if (!PROFILE_KEYS.includes(k) || p.profile[k] === profile[k].trim()) continue;
      p.profile[k] = profile[k].trim();
      changed = true;
    }
    if (ref !== undefined && ref !== p.tuning.reference_photo_id) {
      p.tuning.reference_photo_id = ref;
      p.original_confirmed = false;
      changed = true;
    }
    if (changed) bump(p);
    return projectDetail(p);
  });

  on('DELETE', '', 'csrf', false, (ctx, p) => {
    if (ctx.body.confirm !== p.name) return ctx.fail(400, '输入的名称与人物名称不一致。');
    state.projects.delete(p.id);
    return {};
  });

  // ---- assets and the chunked upload ----
  on('POST', '/assets', 'csrf', false, (ctx, p) => {
    const { kind, name, size, mime, fingerprint } = ctx.body;
    if (!MIMES[kind] || !MIMES[kind].includes(mime)) return ctx.fail(400, '不支持这种素材格式。');
    if (typeof name !== 'string' || !name.trim() || name.length > 180) return ctx.fail(400, '素材名称不正确。');
    if (!Number.isInteger(size) || size < 1) return ctx.fail(400, '素材大小不正确。');
    if (size > (kind === 'photo' ? 10 : 80) * MIB) {
      return ctx.fail(413, kind === 'photo' ? '照片最多 10 MB。' : '录音或视频最多 80 MB。');
    }
    if (typeof fingerprint !== 'string' || !/^android:[0-9a-f]{64}$/.test(fingerprint)) {
      return ctx.fail(400, '素材校验信息不正确。');
    }
    let a = p.assets.find(x => x.status === 'uploading' && x.kind === kind && x.name === name
      && x.size === size && x.fingerprint === fingerprint);
    if (!a) {
      a = { id: core.uuid(), kind, name, size, mime, fingerprint, offset: 0, status: 'uploading',
        review: '', generated_portrait: false, chunks: [], data: null };
      p.assets.push(a);
    }
    return { id: a.id, offset: a.offset, chunk_size: CHUNK };
  });

  on('PUT', `/assets/(${ID})/chunk`, 'csrf', false, (ctx, p, aid) => {
    const a = find(p, aid);
    if (!a) return ctx.fail(404, '找不到这份素材。');
    if (a.status !== 'uploading') return ctx.fail(409, '这份素材已上传完成。');
    const header = String(ctx.req.headers['x-upload-offset'] || '');
    if (!/^\d+$/.test(header) || Number(header) !== a.offset) {
      return ctx.fail(409, '上传进度不一致，请重新选择同一个文件继续上传。', { offset: a.offset });
    }
    const n = ctx.raw.length;
    if (n < 1 || n > CHUNK || a.offset + n > a.size) return ctx.fail(400, '上传分段大小不正确。');
    a.chunks.push(Buffer.from(ctx.raw));
    a.offset += n;
    return { offset: a.offset };
  });

  on('POST', `/assets/(${ID})/complete`, 'csrf', false, (ctx, p, aid) => {
    const a = find(p, aid);
    if (!a) return ctx.fail(404, '找不到这份素材。');
    if (a.status === 'ready') return assetView(a);
    if (a.offset !== a.size) return ctx.fail(409, '文件还没有传完，请重新选择同一个文件继续上传。', { offset: a.offset });
    const data = Buffer.concat(a.chunks);
    a.chunks = [];
    if ('android:' + sha256(data) !== a.fingerprint) {
      a.offset = 0;
      return ctx.fail(400, '文件校验未通过，请重新选择文件上传。');
    }
    a.data = data;
    a.status = 'ready';
    return assetView(a);
  });

  on('GET', `/assets/(${ID})/content`, 'user', false, (ctx, p, aid) => {
    const a = find(p, aid);
    if (!a || a.status !== 'ready') return ctx.fail(404, '找不到这份素材。');
    ctx.bytes(a.mime, a.data);
  });

  core.route('GET', /^\/api\/studio\/capabilities$/, () => ({ photo_restoration: true }), 'public');

  // ---- portrait preview ----
  function portraitSource(p) {
    const origin = a => (a && a.generated_portrait ? find(p, a.source_id) : a);
    const src = [origin(find(p, p.tuning.reference_photo_id)), origin(find(p, p.profile.avatar_photo_id))]
      .find(usablePhoto);
    return src || null;
  }

  function portraitSnapshot(p) {
    const src = portraitSource(p);
    const jobView = j => j && { id: j.id, status: j.status,
      image_url: j.status === 'ready' || j.status === 'confirmed' ? `${base(p)}/portrait-preview/${j.id}/image` : null,
      error: j.error || '' };
    const job = p.portraits[p.portraits.length - 1];
    const candidate = p.portraits.slice(0, -1).reverse().find(j => j.status === 'ready');
    return {
      source_id: src ? src.id : '', source_url: src ? `${base(p)}/assets/${src.id}/content` : '',
      provider: 'standard', revision: p.revision, available: true, next_cost: p.portrait_made ? 1 : 0,
      original_available: !!src,
      original_confirmed: !!src && p.original_confirmed && p.tuning.reference_photo_id === src.id,
      job: jobView(job) || null, candidate: jobView(candidate) || null,
    };
  }

  on('GET', '/portrait-preview', 'user', false, (ctx, p) => portraitSnapshot(p));

  on('POST', '/portrait-preview/use-original', 'csrf', true, (ctx, p) => {
    const a = find(p, ctx.body.asset_id);
    if (!usablePhoto(a) || a.generated_portrait) return ctx.fail(400, '请选择一张已上传完成的原照。');
    if (p.tuning.reference_photo_id !== a.id || !p.original_confirmed) {
      p.tuning.reference_photo_id = a.id;
      p.original_confirmed = true;
      bump(p);
    }
    return { ...portraitSnapshot(p), original_confirmed: true, reference_photo_id: a.id };
  });

  on('POST', '/portrait-preview', 'csrf', true, (ctx, p) => {
    const b = ctx.body;
    if (b.consent !== true) return ctx.fail(400, '请先确认有权使用这张照片。');
    if (typeof b.request_id === 'string' && p.portraits.some(j => j.request_id === b.request_id)) {
      return portraitSnapshot(p);
    }
    const src = portraitSource(p);
    if (!src || b.source_id !== src.id) return ctx.fail(409, '参考照片已更换，请刷新后重试。');
    if (p.portraits.some(j => j.status === 'processing')) return ctx.fail(409, '正在生成形象，请稍候。');
    const paid = p.portrait_made;
    if ((b.accept_charge === true) !== paid) return ctx.fail(409, '生成费用已变化，请刷新后重新确认。');
    if (paid && !has(p, 'image')) return core.quotaFail(ctx, 'image');
    p.portraits.push({ id: core.uuid(), request_id: b.request_id, source_id: src.id, status: 'processing',
      paid, ready_at: Date.now() + 3000, mime: src.mime, data: Buffer.from(src.data), name: src.name });
    return portraitSnapshot(p);
  });

  // A made image's two routes, for portraits and restorations alike: the image once it is made, and
  // its confirmation, which keeps it as a new photo and makes that the reference photo.
  function madeImageRoutes(path, jobs, texts, asset, confirmed) {
    on('GET', `/${path}/(${ID})/image`, 'user', false, (ctx, p, id) => {
      const j = jobs(p).find(x => x.id === id);
      if (!j || (j.status !== 'ready' && j.status !== 'confirmed')) return ctx.fail(404, texts.notMade);
      ctx.bytes(j.mime, j.data);
    });

    on('POST', `/${path}/(${ID})/confirm`, 'csrf', true, (ctx, p, id) => {
      const j = jobs(p).find(x => x.id === id);
      if (!j) return ctx.fail(404, texts.missing);
      if (j.status !== 'ready') return ctx.fail(409, texts.unusable);
      const a = Object.assign({ id: core.uuid(), kind: 'photo', size: j.data.length, mime: j.mime,
        offset: j.data.length, status: 'ready', review: '', data: j.data }, asset(j));
      p.assets.push(a);
      j.status = 'confirmed';
      p.tuning.reference_photo_id = a.id;
      p.original_confirmed = !a.generated_portrait;
      bump(p);
      return confirmed(p, j, a);
    });
  }

  madeImageRoutes('portrait-preview', p => p.portraits,
    { notMade: '形象还没有做好。', missing: '找不到这张形象。', unusable: '这张形象当前不能选用，请刷新后重试。' },
    j => ({ name: ('AI 形象-' + j.name).slice(0, 180), fingerprint: 'generated:' + sha256(j.data),
      generated_portrait: true, source_id: j.source_id }),
    (p, j, a) => ({ ...portraitSnapshot(p), active_id: a.id }));

  // ---- photo restoration ----
  const restorationView = (p, j) => j && { id: j.id, source_id: j.source_id, status: j.status, colorize: j.colorize,
    image_url: j.status === 'ready' || j.status === 'confirmed' ? `${base(p)}/photo-restoration/${j.id}/image` : null,
    error: j.error || '' };

  on('GET', '/photo-restoration', 'user', false, (ctx, p) => ({
    available: true, job: restorationView(p, p.restorations[p.restorations.length - 1]) || null,
  }));

  on('GET', `/photo-restoration/(${ID})`, 'user', false, (ctx, p, jid) => {
    const j = p.restorations.find(x => x.id === jid);
    if (!j) return ctx.fail(404, '找不到这次修复。');
    return { available: true, job: restorationView(p, j) };
  });

  on('POST', '/photo-restoration', 'csrf', true, (ctx, p) => {
    const b = ctx.body;
    if (b.consent !== true) return ctx.fail(400, '请先确认有权使用照片并同意图像处理。');
    const same = typeof b.request_id === 'string' && p.restorations.find(j => j.request_id === b.request_id);
    if (same) return { available: true, job: restorationView(p, same) };
    const src = find(p, b.asset_id);
    if (!usablePhoto(src) || src.generated_portrait) return ctx.fail(400, '请选择一张已上传完成的原照。');
    if (!core.use(ownerOf(p), 'image', 1)) return core.quotaFail(ctx, 'image');
    const j = { id: core.uuid(), request_id: b.request_id, source_id: src.id, status: 'processing',
      colorize: b.colorize === true, ready_at: Date.now() + 3000, mime: src.mime, data: Buffer.from(src.data),
      name: src.name };
    p.restorations.push(j);
    return { available: true, job: restorationView(p, j) };
  });

  madeImageRoutes('photo-restoration', p => p.restorations,
    { notMade: '修复结果还没有做好。', missing: '找不到这次修复。', unusable: '这次修复当前不能选用，请刷新后重试。' },
    j => ({ name: ('修复-' + j.name).slice(0, 180), fingerprint: 'restored:' + sha256(j.data), generated_portrait: false }),
    (p, j, a) => ({ asset_id: a.id, revision: p.revision, job: restorationView(p, j) }));

  // ---- voice sample and profile ----
  const voiceSource = (p, id) => {
    const a = find(p, id);
    return a && (a.kind === 'audio' || a.kind === 'video') && a.status === 'ready' && a.review !== 'replace' ? a : null;
  };

  on('POST', '/voice-sample', 'csrf', true, (ctx, p) => {
    const { asset_id: aid, start_seconds: start, duration_seconds: asked } = ctx.body;
    const a = voiceSource(p, aid);
    if (!a) return ctx.fail(404, '找不到这段素材。');
    if (typeof start !== 'number' || !(start >= 0 && start <= 3600)) return ctx.fail(400, '起点应在 0 至 3600 秒之间。');
    if (asked != null && (typeof asked !== 'number' || !(asked >= 5 && asked <= 20))) {
      return ctx.fail(400, '片段长度应在 5 至 20 秒之间。');
    }
    const length = clipSeconds(a);
    if (length != null && start >= length) return ctx.fail(400, `这段素材约 ${Math.round(length)} 秒，请把起点往前选。`);
    const seconds = asked != null ? asked : length != null ? Math.min(10, Math.max(5, length - start)) : 10;
    return { wav: core.wav(seconds, 16000, tone(a.fingerprint)).toString('base64'), duration_seconds: seconds,
      start_seconds: start };
  });

  const profileView = p => p.voice_profile && { status: p.voice_profile.status, asset_id: p.voice_profile.asset_id };

  on('POST', '/voice-profile', 'csrf', true, (ctx, p) => {
    const b = ctx.body;
    if (b.confirmed !== true) return ctx.fail(400, '请先确认使用这段声音。');
    if (!voiceSource(p, b.asset_id)) return ctx.fail(404, '找不到这段素材。');
    p.voice_profile = { status: 'processing', asset_id: b.asset_id, ready_at: Date.now() + 10000,
      start_seconds: b.start_seconds, duration_seconds: b.duration_seconds == null ? null : b.duration_seconds };
    return { profile: profileView(p) };
  });

  on('GET', '/voice-profile', 'user', false, (ctx, p) => ({ profile: profileView(p) }));

  on('DELETE', '/voice-profile', 'csrf', true, (ctx, p) => {
    if (!p.voice_profile || p.voice_profile.asset_id !== ctx.body.asset_id) return ctx.fail(404, '没有找到这份复刻声音。');
    p.voice_profile = null;
    const s = p.voice_selection;
    if (s.confirmed && s.confirmed.id === 'clone') { s.confirmed = null; bump(p); }
    return {};
  });

  // ---- voice selection ----
  on('GET', '/voice-selection', 'user', false, (ctx, p) => ({ voice_selection: voiceSelection(p), revision: p.revision }));

  const option = (p, choice) => options(p).find(o => o.id === choice) || null;

  on('POST', '/voice-selection/preview', 'csrf', true, (ctx, p) => {
    const o = option(p, ctx.body.choice);
    if (!o) return ctx.fail(404, '没有找到这个声音。');
    const line = `你好，我是${p.name}。这是「${o.label}」的试听。`;
    const seconds = Math.min(12, Math.max(2, line.length * 0.25));
    const reply = { wav: core.wav(seconds, 16000, tone(o.id)).toString('base64'), sample_only: !o.usable,
      duration_seconds: seconds };
    if (o.usable) {
      reply.preview_id = core.uuid();
      p.voice_selection.tickets[reply.preview_id] = { choice: o.id, expires: Date.now() + 30 * 60 * 1000 };
    }
    return reply;
  });

  on('POST', '/voice-selection/confirm', 'csrf', true, (ctx, p) => {
    const s = p.voice_selection;
    const o = option(p, ctx.body.choice);
    if (!o) return ctx.fail(404, '没有找到这个声音。');
    if (!o.usable || o.preview_only) return ctx.fail(400, '这个声音只能试听或提交申请。');
    const ticket = s.tickets[ctx.body.preview_id];
    if (!ticket || ticket.choice !== o.id || ticket.expires < Date.now()) {
      return ctx.fail(409, '试听已过期，请重新试听后确认。');
    }
    delete s.tickets[ctx.body.preview_id];
    s.confirmed = { id: o.id, label: o.label, dialect: p.profile.dialect };
    if (s.requested && s.requested.id === o.id) s.requested = null;
    bump(p);
    return { voice_selection: voiceSelection(p), revision: p.revision };
  });

  on('POST', '/voice-selection/request', 'csrf', true, (ctx, p) => {
    const s = p.voice_selection;
    const o = option(p, ctx.body.choice);
    if (!o || o.id === 'clone') return ctx.fail(404, '没有找到这个声音。');
    if (o.preview_only) return ctx.fail(400, '这个声音只能试听。');
    if (ctx.body.confirm_reproduction_rights !== true) return ctx.fail(400, '请确认已取得声音权利人许可。');
    if (!s.requested || s.requested.id !== o.id || s.requested.state === 'failed') {
      const r = s.requested = { id: o.id, fish_id: o.fish_id, label: o.label, state: 'preparing', message: '' };
      const live = () => state.projects.get(p.id) === p && s.requested === r;
      setTimeout(() => { if (live()) r.state = 'ready'; }, 8000).unref();
      setTimeout(() => {
        if (!live()) return;
        s.confirmed = { id: o.id, label: o.label, dialect: p.profile.dialect };
        s.requested = null;
        bump(p);
        core.notify(p.owner, { kind: 'system', title: '人物声音已制作完成',
          body: `「${o.label}」已用于「${p.name}」的语音回复，现在可以在聊天里听到。` });
      }, 40000).unref();
    }
    return { requested: voiceSelection(p).requested, voice_selection: voiceSelection(p), revision: p.revision };
  });

  // ---- video analysis ----
  on('POST', '/dialogue-compare', 'csrf', true, (ctx, p) => {
    const b = ctx.body;
    const question = text(b.question);
    if (b.confirmed !== true) return ctx.fail(400, '请先确认发送视频进行分析。');
    if (!question || question.length > 1000) return ctx.fail(400, '请输入 1000 字以内的分析问题。');
    if (!Array.isArray(b.attachment_ids) || !b.attachment_ids.length || b.attachment_ids.length > 2) {
      return ctx.fail(400, '请选择要分析的视频。');
    }
    const videos = b.attachment_ids.map(id => {
      const a = find(p, id);
      return a && a.kind === 'video' && a.mime === 'video/mp4' && a.status === 'ready' && a.size <= 20 * MIB ? a : null;
    });
    const total = videos.reduce((n, a) => n + (a ? a.size : 0), 0);
    if (!total) return { results: videos.map(() => ({ error: '只能分析已上传完成、20 MB 以内的 MP4 视频。' })) };
    const cost = total > 10 * MIB ? 2 : 1;
    if (!core.use(ownerOf(p), 'video', cost)) return core.quotaFail(ctx, 'video');
    return {
      results: videos.map(a => {
        if (!a) return { error: '只能分析已上传完成、20 MB 以内的 MP4 视频。' };
        const length = clipSeconds(a);
        return { answer: `（视频分析）关于「${question}」：视频「${a.name}」大小约 ${sizeText(a.size)}，`
          + (length != null ? `时长约 ${length.toFixed(1)} 秒。` : '未能从文件中读出时长。')
          + `本次分析用了 ${cost} 次视频额度。` };
      }),
    };
  });

  // ---- memories ----
  const memoryList = p => ({ review_available: true, memories: p.memories.map(m => ({ ...m })) });
  const factLimit = kind => (kind === 'example' ? 600 : 350);

  on('GET', '/memories', 'user', false, (ctx, p) => memoryList(p));

  on('POST', '/memories/review', 'csrf', false, (ctx, p) => {
    const b = ctx.body;
    if (b.confirmed !== true) return ctx.fail(400, '请先确认选用这些资料。');
    if (!Array.isArray(b.items) || !b.items.length || b.items.length > 24) return ctx.fail(400, '每次可保存 1 至 24 条。');
    const rows = [];
    for (const item of b.items) {
      const kind = item && item.kind === 'example' ? 'example' : 'fact';
      const fact = text(item && item.text);
      if (!fact || fact.length > factLimit(kind)) return ctx.fail(400, `每条内容需在 ${factLimit(kind)} 字以内。`);
      rows.push({ kind, fact, quote: typeof item.quote === 'string' ? item.quote : '' });
    }
    let added = 0;
    for (const r of rows) {
      if (p.memories.some(m => m.kind === r.kind && m.fact === r.fact)) continue;
      p.memories.push({ id: core.uuid(), kind: r.kind, fact: r.fact, quote: r.quote, source: text(b.source),
        speaker: text(b.speaker), approved: true, revision: 1 });
      added += 1;
    }
    if (added) p.memory_revision += 1;
    return { ...memoryList(p), added };
  });

  function memoryRow(ctx, p, mid) {
    const m = p.memories.find(x => x.id === mid);
    if (!m) return ctx.fail(404, '这条记忆不存在或已被移除。');
    if (ctx.body.revision !== m.revision) return ctx.fail(409, '这条记忆已更新，请刷新后重试。');
    return m;
  }

  on('PATCH', `/memories/(${ID})`, 'csrf', false, (ctx, p, mid) => {
    const m = memoryRow(ctx, p, mid);
    if (!m) return;
    const fact = text(ctx.body.fact);
    if (!fact || fact.length > factLimit(m.kind)) return ctx.fail(400, `请填写 ${factLimit(m.kind)} 字以内的内容。`);
    const approved = ctx.body.approved === true || ctx.body.approved === 1;
    if (fact !== m.fact || approved !== m.approved) {
      Object.assign(m, { fact, approved, revision: m.revision + 1 });
      p.memory_revision += 1;
    }
    return memoryList(p);
  });

  on('DELETE', `/memories/(${ID})`, 'csrf', false, (ctx, p, mid) => {
    const m = memoryRow(ctx, p, mid);
    if (!m) return;
    p.memories.splice(p.memories.indexOf(m), 1);
    p.memory_revision += 1;
    return memoryList(p);
  });
};
