// Stand-in server for the app's backend (a plain replacement for tests and local runs):
// trial chat (dialogue, voice input/reply/transcript, trial media), call info and the two call
// WebSockets. Replies, transcripts and audio are plain stand-ins computed from the request.
'use strict';

const P = '^/api/studio/projects/([0-9a-f-]{36})';
const CALL_QUOTA = '本次通话时长已用完。';

module.exports = function (core) {
  const { state } = core;
  core.onReset(s => {
    s.chat = { inputs: new Map(), replies: new Map(), dialogues: new Map(), media: new Map() };
    s.calls = new Map();
  });

  const seconds = bytes => (bytes / 32000).toFixed(1);
  const speechSeconds = text => Math.min(20, Math.max(1, Math.round(text.length) / 10));
  const pcmOf = value => Buffer.from(typeof value === 'string' ? value : '', 'base64');

  function referencePhoto(project) {
    const ids = [project.tuning && project.tuning.reference_photo_id, project.profile && project.profile.avatar_photo_id];
    for (const id of ids) {
      const asset = id && project.assets.find(a => a.id === id && a.kind === 'photo' && a.status === 'ready');
      if (asset) return asset;
    }
    return null;
  }

  function answerFor(project, words, identity, photo) {
    const p = project.profile || {};
    const call = identity && typeof identity.nickname === 'string' && identity.nickname ? identity.nickname + '，' : '';
    const said = words.length > 200 ? words.slice(0, 200) + '…' : words;
    return `（试聊回复）${call}我在呢，我是${project.name}${p.relationship ? `（${p.relationship}）` : ''}。`
      + (said ? `你说：“${said}”。` : '')
      + (photo ? '你发来的照片我看到了。' : '')
      + (p.signature ? `还是那句老话：${p.signature}` : '');
  }

  // What the user says of themselves in the form the app suggests, "我是你的外孙小宇，以后叫我宇宇吧":
  // relation then name, and the nickname; null when the words say none of it.
  const RELATION = /我是你的(外孙女|外孙|孙女|孙子|女儿|儿子|儿媳|女婿|外甥女|外甥|侄女|侄子|老伴|学生|朋友|邻居)([^，。！？,.!?\s]{0,12})/;
  function learnIdentity(words) {
    const learned = {};
    const self = RELATION.exec(words);
    if (self) learned.relation = self[1];
    if (self && self[2]) learned.name = self[2];
    const nickname = /以后叫我([^，。！？,.!?\s]{1,12}?)吧?(?=[，。！？,.!?\s]|$)/.exec(words);
    if (nickname) learned.nickname = nickname[1];
    return Object.keys(learned).length ? learned : null;
  }

  // The trial media a question can ask for: a photo (the reference photo), a video (the person's
  // own uploaded one) or a voice clip (the reply spoken), each charged to its allowance.
  const MEDIA = [
    { kind: 'image', asked: /照片/, quota: 'image',
      source: p => referencePhoto(p),
      missing: '还没有可用的照片，先在人物资料里设一张参考照片吧。', short: '图片额度不足，暂时不能生成照片。' },
    { kind: 'video', asked: /视频/, quota: 'video',
      source: p => p.assets.find(a => a.kind === 'video' && a.status === 'ready') || null,
      missing: '还没有可用的视频，先在人物资料里上传一段TA的视频吧。', short: '视频额度不足，暂时不能生成视频。' },
    { kind: 'audio', asked: /发.{0,4}语音/, quota: 'voice',
      source: (p, answer) => ({ mime: 'audio/wav', data: core.wav(speechSeconds(answer), 16000, 220) }),
      short: '语音额度不足，暂时不能生成语音。' },
  ];
  function trialMedia(user, project, session, asked, answer) {
    const source = asked.source(project, answer);
    if (!source) return { media_note: asked.missing };
    if (!core.use(user, asked.quota, 1)) return { media_note: asked.short, quota_kind: asked.quota, membership_tier: 'standard' };
    const m = { id: core.uuid(), pid: project.id, session, kind: asked.kind, readyAt: Date.now() + 3000, mime: source.mime, data: source.data };
    state.chat.media.set(m.id, m);
    return { media: [mediaItem(m)] };
  }

  function mediaItem(m) {
    return {
      id: m.id, kind: m.kind, status: Date.now() >= m.readyAt ? 'ready' : 'processing',
      url: `/api/studio/projects/${m.pid}/trial-media/${m.session}/${m.id}/content`,
    };
  }

  // ---- trial chat ----
  core.route('POST', new RegExp(P + '/voice-input$'), ctx => {
    const project = core.ownedProject(ctx, ctx.m[1]);
    if (!project || !core.checkRevision(ctx, project)) return;
    const pcm = pcmOf(ctx.body.pcm);
    if (pcm.length < 8000 || pcm.length > 480000 || pcm.length % 2) return ctx.fail(400, '语音太短或太长，请重新录制。');
    const input = { id: core.uuid(), pid: project.id, voice_session: ctx.body.voice_session, transcript: `（语音约 ${seconds(pcm.length)} 秒）`, pcm };
    state.chat.inputs.set(input.id, input);
    return { voice_input: { id: input.id, transcript: input.transcript } };
  }, 'csrf');

  core.route('POST', new RegExp(P + '/dialogue$'), ctx => {
    const project = core.ownedProject(ctx, ctx.m[1]);
    if (!project || !core.checkRevision(ctx, project)) return;
    const b = ctx.body;
    const key = typeof b.request_id === 'string' && b.request_id ? `${ctx.user.id}:${project.id}:${b.request_id}` : null;
    if (key && state.chat.dialogues.has(key)) return state.chat.dialogues.get(key);
    let words = typeof b.question === 'string' ? b.question.trim() : '';
    if (b.voice_input_id !== undefined) {
      const input = state.chat.inputs.get(b.voice_input_id);
      if (!input || input.pid !== project.id) return ctx.fail(400, '这条语音已失效，请重新录制。');
      words = input.transcript;
    }
    const photo = typeof b.photo === 'string' && b.photo.length > 0;
    if (!words && !photo) return ctx.fail(400, '请输入想说的话。');
    if (!core.use(ctx.user, 'text', 1)) return core.quotaFail(ctx, 'text');
    let identity = b.chat_identity && typeof b.chat_identity === 'object' ? b.chat_identity : {};
    const learned = learnIdentity(words);
    if (learned) identity = Object.assign({}, identity, learned);
    const reply = { answer: answerFor(project, words, identity, photo) };
    if (learned) reply.chat_identity = identity;
    if (b.voice_reply === 'auto') {
      const id = core.uuid();
      state.chat.replies.set(id, { pid: project.id, voice_session: b.voice_session, text: reply.answer, charged: false });
      reply.voice_reply = { id };
    }
    const session = typeof b.trial_session === 'string' && /^[0-9a-f-]{36}$/.test(b.trial_session) ? b.trial_session : null;
    const asked = session && b.media_confirmed === true && MEDIA.find(kind => kind.asked.test(words));
    if (asked) Object.assign(reply, trialMedia(ctx.user, project, session, asked, reply.answer));
    if (key) state.chat.dialogues.set(key, reply);
    return reply;
  }, 'csrf');

  core.route('POST', new RegExp(P + '/voice-reply$'), ctx => {
    const project = core.ownedProject(ctx, ctx.m[1]);
    if (!project || !core.checkRevision(ctx, project)) return;
    const reply = state.chat.replies.get(ctx.body.reply_id);
    if (!reply || reply.pid !== project.id || reply.voice_session !== ctx.body.voice_session) return ctx.fail(404, '这条语音回复已失效。');
    if (!reply.charged && !core.use(ctx.user, 'voice', 1)) return core.quotaFail(ctx, 'voice');
    reply.charged = true;
    const wav = core.wav(speechSeconds(reply.text), 16000, 220);
    return { duration_ms: Math.round((wav.length - 44) / 32), wav: wav.toString('base64'), transcript: reply.text };
  }, 'csrf');

  core.route('POST', new RegExp(P + '/voice-transcript$'), ctx => {
    if (!core.ownedProject(ctx, ctx.m[1])) return;
    const pcm = pcmOf(ctx.body.pcm);
    if (pcm.length < 2) return ctx.fail(400, '这条语音文件无法转换。');
    return { transcript: `（语音约 ${seconds(pcm.length)} 秒）` };
  }, 'csrf');

  core.route('GET', new RegExp(P + '/trial-media/([0-9a-f-]{36})$'), ctx => {
    if (!core.ownedProject(ctx, ctx.m[1])) return;
    const media = [...state.chat.media.values()].filter(m => m.pid === ctx.m[1] && m.session === ctx.m[2]);
    return { media: media.map(mediaItem) };
  }, 'user');

  core.route('GET', new RegExp(P + '/trial-media/([0-9a-f-]{36})/([0-9a-f-]{36})/content$'), ctx => {
    if (!core.ownedProject(ctx, ctx.m[1])) return;
    const m = state.chat.media.get(ctx.m[3]);
    if (!m || m.pid !== ctx.m[1] || m.session !== ctx.m[2] || Date.now() < m.readyAt) return ctx.fail(404, '内容已过期。');
    ctx.bytes(m.mime, m.data);
  }, 'user');

  // ---- call info ----
  core.route('GET', /^\/api\/call\/([0-9a-f-]{36})$/, ctx => {
    if (!/^(private|family)$/.test(ctx.query.get('mode') || '')) return ctx.fail(400, '通话入口无效');
    const project = core.ownedProject(ctx, ctx.m[1]);
    if (!project) return;
    const detail = core.projectDetail(project);
    return {
      project: { id: project.id, revision: project.revision },
      available: detail.video_call === true, audio_only_available: detail.audio_only_available === true,
      csrf: ctx.session.csrf,
    };
  }, 'user');

  // ---- call WebSockets ----
  const send = (sock, obj) => { if (sock && sock.readyState === 1) sock.send(JSON.stringify(obj)); };
  const refuse = (sock, message, extra) => { send(sock, Object.assign({ type: 'error', message }, extra)); sock.close(1000); };
  const parse = data => { try { const o = JSON.parse(data.toString('utf8')); return o && typeof o.type === 'string' ? o : null; } catch (e) { return null; } };

  function startProblem(msg, user, session, voice) {
    const project = state.projects.get(msg.projectId);
    if (!project || project.owner !== user.id) return '人物不存在';
    if (msg.csrf !== session.csrf) return '页面已过期，请刷新后重试';
    if (!voice && msg.scope !== 'private' && msg.scope !== 'family') return '通话入口无效';
    if (msg.scope === 'private' && msg.revision !== project.revision) return '人物资料已更新，请刷新后重试';
    return null;
  }

  // Video calls use the included seconds first, then the prepaid add-on.
  const pools = kind => kind === 'voice_call' ? ['voice_call'] : ['video_call', 'video_prepaid'];
  const secondsLeft = (user, kind) => pools(kind).reduce((sum, k) => sum + (user.allowance[k] || 0), 0);

  // Charges the seconds elapsed since greeting-done that have not been charged yet.
  function bill(call) {
    if (!call.billFrom) return 0;
    const elapsed = Math.floor((Date.now() - call.billFrom) / 1000);
    for (const k of pools(call.kind)) {
      const take = Math.max(0, Math.min(elapsed - call.billed, call.user.allowance[k] || 0));
      call.user.allowance[k] -= take;
      call.billed += take;
    }
    return elapsed;
  }

  function later(call, ms, fn) { call.timers.push(setTimeout(fn, ms)); }

  function greetingDone(call) {
    if (call.greeted) return;
    call.greeted = true;
    send(call.sock, { type: 'greeting-done' });
    call.billFrom = Date.now();
    call.timers.push(setInterval(() => {
      const elapsed = bill(call);
      const remaining = secondsLeft(call.user, call.kind);
      send(call.sock, { type: 'billing', seconds: elapsed, remaining_seconds: remaining });
      if (remaining <= 0) refuse(call.sock, CALL_QUOTA, { quota_kind: call.kind, membership_tier: 'standard' });
    }, 5000));
  }

  function clip(call, id, secs) {
    call.openReply = id;
    send(call.sock, { type: 'audio-reply', id });
    call.sock.send(core.wav(secs, 24000, 262).subarray(44));
  }

  function endCall(call) {
    if (call.ended) return;
    call.ended = true;
    call.timers.forEach(t => { clearTimeout(t); clearInterval(t); });
    bill(call);
    state.calls.delete(call.id);
  }

  core.ws('/api/studio/video', (sock, req, user, session) => {
    let call = null;
    sock.on('close', () => { if (call) endCall(call); });
    sock.on('message', (data, binary) => {
      const msg = binary ? null : parse(data);
      if (!msg) return;
      if (msg.type === 'start' && !call) {
        const problem = startProblem(msg, user, session, false);
        if (problem) return refuse(sock, problem);
        const kind = msg.audioOnly === true ? 'voice_call' : 'video_call';
        if (secondsLeft(user, kind) <= 0) return refuse(sock, CALL_QUOTA, { quota_kind: kind, membership_tier: 'standard' });
        call = { id: core.uuid(), sock, user, kind, project: state.projects.get(msg.projectId), pcm: msg.audioTransport === 'pcm',
          timers: [], billed: 0, billFrom: 0, greeted: false, greetSent: false, openReply: null, turn: null };
        state.calls.set(call.id, call);
        send(sock, { type: 'ready' });
        if (call.pcm) send(sock, { type: 'audio-ready', sessionId: call.id, sampleRate: 24000 });
        else send(sock, { type: 'rtc', sessionId: call.id, token: core.hex(16), userId: 'viewer-' + core.hex(4), appId: 'stand-in', channelId: 'call-' + call.id });
      } else if (!call || call.ended) {
        return;
      } else if (msg.type === 'greet' && !call.greetSent) {
        call.greetSent = true;
        if (!call.pcm) return later(call, 1000, () => greetingDone(call));
        call.greeting = core.uuid();
        clip(call, call.greeting, 1.5);
        later(call, 2500, () => greetingDone(call));
      } else if (msg.type === 'audio-ended' && msg.id && msg.id === call.openReply) {
        call.openReply = null;
        if (msg.id === call.greeting) greetingDone(call);
        if (call.turn && call.turn.replyId === msg.id) call.turn.finish();
      } else if (msg.type === 'hangup') {
        endCall(call);
      }
    });
  });

  core.ws('/api/studio/voice', (sock, req, user, session) => {
    let call = null;
    const turn = { chunks: [], bytes: 0, image: false, replied: false, done: false, replyId: null, timer: null };
    turn.finish = () => {
      if (turn.done) return;
      turn.done = true;
      clearTimeout(turn.timer);
      send(sock, { type: 'done' });
    };
    sock.on('close', () => {
      clearTimeout(turn.timer);
      if (call && call.turn === turn) call.turn = null;
      // A reply cut off before "done" (barge-in, mute, timeout) is closed on the call socket.
      if (call && !turn.done && turn.replyId && call.openReply === turn.replyId) {
        call.openReply = null;
        send(call.sock, { type: 'audio-stop', id: turn.replyId });
      }
    });
    sock.on('message', (data, binary) => {
      if (binary) {
        if (call && !turn.replied && turn.bytes + data.length <= 960000) { turn.chunks.push(data); turn.bytes += data.length; }
        return;
      }
      const msg = parse(data);
      if (!msg) return;
      if (msg.type === 'start' && !call) {
        const problem = startProblem(msg, user, session, true);
        const active = state.calls.get(msg.videoSession);
        if (problem) return refuse(sock, problem);
        if (!active || active.ended || active.user !== user || active.project.id !== msg.projectId || !active.greeted) {
          return refuse(sock, '通话已结束，请重新拨打');
        }
        call = active;
        call.turn = turn;
        send(sock, { type: 'ready' });
      } else if (!call || turn.replied) {
        return;
      } else if (msg.type === 'image') {
        turn.image = typeof msg.jpeg_base64 === 'string' && msg.jpeg_base64.length > 0;
      } else if (msg.type === 'finish') {
        turn.replied = true;
        const question = `（语音，约 ${seconds(turn.bytes)} 秒）`;
        const answer = answerFor(call.project, question, null, turn.image);
        const secs = speechSeconds(answer);
        send(sock, { type: 'thinking' });
        if (turn.image) send(sock, { type: 'image-status', status: 'accepted' });
        send(sock, { type: 'question', text: question });
        send(sock, { type: 'answer', text: answer });
        send(sock, { type: 'speaking' });
        if (call.pcm) {
          if (call.openReply) send(call.sock, { type: 'audio-stop', id: call.openReply });
          turn.replyId = core.uuid();
          clip(call, turn.replyId, secs);
          turn.timer = setTimeout(turn.finish, secs * 1000 + 3000);
        } else {
          turn.timer = setTimeout(turn.finish, secs * 1000);
        }
      }
    });
  });
};
