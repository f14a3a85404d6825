// Called by NativeChromePlugin with {origin, directUpdates} before a page on the app origin
// starts. Gives the page window.lanriToChrome.leisten(color, light), which asks the app over
// euNativeChrome to colour the status and navigation bars ("#rrggbb"; light for dark icons), and
// lanriToChrome.directUpdates. The back hook, lanriToChrome.back, is the page's own.
(function (config) {
  if (location.origin !== config.origin || !window.euNativeChrome) return;
  var chrome = window.lanriToChrome = window.lanriToChrome || {};
  chrome.directUpdates = config.directUpdates;
  chrome.leisten = function (color, light) {
    window.euNativeChrome.postMessage(JSON.stringify({ color: color, light: !!light }));
  };
})
