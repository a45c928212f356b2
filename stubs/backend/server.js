// Stand-in server for the app's backend (a plain replacement for tests and local runs):
// HTTPS + WSS listener on 127.0.0.1 that loads core.js and every routes-*.js in this folder.
'use strict';
const fs = require('fs');
const path = require('path');
const https = require('https');
const core = require('./core');

// ensure.sh makes the certificate before it starts this server.
const pfxFile = path.join(__dirname, '.cert', 'stand-in.p12');

for (const file of fs.readdirSync(__dirname).filter(f => /^routes-.*\.js$/.test(f)).sort()) {
  require(path.join(__dirname, file))(core);
}

const server = https.createServer({ pfx: fs.readFileSync(pfxFile), passphrase: 'stand-in' }, core.handle);
server.on('upgrade', core.upgrade);
server.listen(Number(process.env.PORT) || 443, process.env.BIND || '127.0.0.1', () => console.log('stand-in backend listening'));
