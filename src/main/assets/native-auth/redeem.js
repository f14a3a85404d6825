// Called by NativeAuthPlugin with {origin, client, code, state, verifier, endpoint, start} once a
// sign-in has come back from the browser: posts client, code, state and verifier to endpoint on
// the app origin, then goes to start.
(function (config) {
  if (location.origin !== config.origin) return;
  fetch(config.origin + config.endpoint, {
    method: 'POST',
    credentials: 'include',
    headers: { 'Content-Type': 'application/json' },
    body: JSON.stringify({ client: config.client, code: config.code, state: config.state, verifier: config.verifier })
  }).catch(function () {}).then(function () { location.replace(config.start); });
})
