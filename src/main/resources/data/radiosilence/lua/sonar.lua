-- Listens on a channel through the acoustic modem and prints each message with its distance.
local modem = peripheral.find("acoustic_modem")
local channel = tonumber(... or 7)
modem.open(channel)
print("Listening on channel " .. channel)
while true do
  local _, side, received, reply, message, distance = os.pullEvent("modem_message")
  print(("%s: %s (reply %d%s)"):format(side, textutils.serialize(message), reply, distance and ", " .. distance .. " m" or ""))
end
