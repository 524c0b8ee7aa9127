// Stand-in for the city's transit feed, a socket.io server that can't be had here. Written from
// what MainViewModel sends and reads; the routes, stops and vehicles come from routes.json beside
// it. Listens on 127.0.0.1:8081; FEED_TICK_MS sets how often vehicles move (default 3000 ms).
const http = require('http');
const { Server } = require('socket.io');
const data = require('./routes.json');

const tickMs = Number(process.env.FEED_TICK_MS || 3000);

// Each vehicle stands on one of its route's points, a step further every tick; the course is the
// bearing of the last step, the speed its length over the tick.
function vehicles(selected, tick) {
  return Object.entries(data.routes)
    .filter(([id]) => !selected || selected.has(id))
    .flatMap(([id, route]) => route.vehicles.map((vehicle) => {
      const n = route.points.length;
      const i = (vehicle.start + tick) % n;
      const [lat, lng] = route.points[i];
      const [fromLat, fromLng] = route.points[(i + n - 1) % n];
      const north = lat - fromLat;
      const east = (lng - fromLng) * Math.cos((lat * Math.PI) / 180);
      return {
        route_id: Number(id),
        route_name: route.name,
        vehicle_id: vehicle.id,
        vehicle_number: vehicle.number,
        lat,
        lng,
        course: Math.round(((Math.atan2(east, north) * 180) / Math.PI + 360) % 360),
        speed: Math.round((Math.hypot(north, east) * 111.2 * 3600000) / tickMs),
        ramp: vehicle.ramp,
        vehiclestype_id: route.type,
        comment: '',
        timestate: new Date().toISOString(),
      };
    }));
}

const server = http.createServer();
const io = new Server(server);

io.on('connection', (socket) => {
  let selected = null; // null: every route
  let tick = 0;
  let timer = null;
  const sendCoords = () => socket.emit('load:coords', vehicles(selected, tick));

  socket.on('send:coords', () => {
    socket.emit('load:allstops', data.stops);
    sendCoords();
    clearInterval(timer);
    timer = setInterval(() => {
      tick += 1;
      sendCoords();
    }, tickMs);
  });

  socket.on('send:route', (request) => {
    const [what, id] = request;
    if (what === 'all') selected = null;
    else if (what === 'clear') selected = new Set();
    else if (what === 'route' && data.routes[id]) {
      selected = selected || new Set();
      if (selected.has(id)) selected.delete(id);
      else {
        selected.add(id);
        socket.emit('load:points', { route: Number(id), points: data.routes[id].points });
        socket.emit('load:stops', { route: Number(id), stops: data.routes[id].stops });
      }
    }
    sendCoords();
  });

  socket.on('disconnect', () => clearInterval(timer));
});

server.listen(8081, '127.0.0.1', () => console.log('transit feed stand-in on 127.0.0.1:8081'));
