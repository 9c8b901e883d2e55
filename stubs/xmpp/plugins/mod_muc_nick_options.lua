-- mod_muc_nick_options: the two room-configuration fields the app's room settings read and submit,
-- x-muc#roomconfig_reservednick and x-muc#roomconfig_canchangenick (booleans), which Prosody 0.12's
-- form lacks. They are kept in the room's data and offered again with their stored values.
-- Load on the MUC component. Written for this project against Prosody 0.12's MUC events.
local fields = {
	["x-muc#roomconfig_reservednick"] = { key = "reservednick", label = "Only login with registered nickname", default = false };
	["x-muc#roomconfig_canchangenick"] = { key = "canchangenick", label = "Allow occupants to change nicknames", default = true };
};

module:hook("muc-config-form", function (event)
	for var, f in pairs(fields) do
		local value = event.room._data[f.key];
		if value == nil then value = f.default; end
		table.insert(event.form, { name = var, type = "boolean", label = f.label, value = value });
	end
end, 80);

for var, f in pairs(fields) do
	module:hook("muc-config-submitted/" .. var, function (event)
		local value = event.value and true or false;
		if event.room._data[f.key] ~= value then
			event.room._data[f.key] = value;
			event.status_codes["104"] = true;
		end
	end);
end
