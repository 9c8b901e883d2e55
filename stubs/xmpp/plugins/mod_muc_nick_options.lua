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

-- The same room settings screens also read muc#roomconfig_allowpm (who may send private messages:
-- anyone, participants, moderators, none) and muc#roomconfig_passwordprotectedroom, and they read
-- every boolean field's first value, which Prosody 0.12 leaves out for an unset option.
-- allowpm is kept like the two fields above; passwordprotectedroom tells whether the room has a
-- secret (muc#roomconfig_roomsecret, submitted alongside it, sets or clears the secret).
local allowpm_values = { anyone = true, participants = true, moderators = true, none = true };

module:hook("muc-config-form", function (event)
	table.insert(event.form, { name = "muc#roomconfig_allowpm", type = "list-single", label = "Allow private messages from",
		options = { "anyone", "participants", "moderators", "none" }, value = event.room._data.allowpm or "anyone" });
	table.insert(event.form, { name = "muc#roomconfig_passwordprotectedroom", type = "boolean", label = "Password protected",
		value = event.room._data.password ~= nil });
end, 80);

module:hook("muc-config-submitted/muc#roomconfig_allowpm", function (event)
	if allowpm_values[event.value] and event.room._data.allowpm ~= event.value then
		event.room._data.allowpm = event.value;
		event.status_codes["104"] = true;
	end
end);

-- Last of all: an unset boolean is sent as false ("0") rather than without a value.
module:hook("muc-config-form", function (event)
	for _, field in ipairs(event.form) do
		if field.type == "boolean" and field.value == nil then
			field.value = false;
		end
	end
end, -100);
